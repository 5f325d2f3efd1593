/*
 * Holds one permission name string constant, namespaced under this package.
 */
package com.tp.entertainment.soccer.star;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.tp.entertainment.soccer.star.permission.C2D_MESSAGE";
    }
}
