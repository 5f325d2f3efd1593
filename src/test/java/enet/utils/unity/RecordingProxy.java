/*
 * Each callback appends to a list that the tests read afterwards; OnServiceStarted writes to both
 * logs and services.
 */
package enet.utils.unity;

import java.util.ArrayList;
import java.util.List;

/** The game's proxy in the tests: records what the plugin hands it. */
class RecordingProxy implements AndroidPluginProxy {
    /**
     * Holds, in call order, Log messages mixed with "OnServiceStarted <name>" lines.
     */
    final List<String> logs = new ArrayList<String>();
    final List<String> errors = new ArrayList<String>();
    final List<Object> services = new ArrayList<Object>();

    @Override
    public void Log(String log) { logs.add(log); }

    @Override
    public void LogError(String log) { errors.add(log); }

    @Override
    public void OnServiceStarted(String serviceName, Object service) {
        logs.add("OnServiceStarted " + serviceName);
        services.add(service);
    }
}
