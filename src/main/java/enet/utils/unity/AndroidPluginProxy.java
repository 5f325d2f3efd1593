package enet.utils.unity;

public interface AndroidPluginProxy {
    /**
     * Send log message to your own logging transportation channel
     *
     * @param log the log message .
     */
    void Log(String log);

    void LogError(String log);

    /**
     * Receives the started service's class name and the service instance itself.
     */
    void OnServiceStarted(String serviceName, Object service);
}
