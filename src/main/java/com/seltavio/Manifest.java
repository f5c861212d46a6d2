/*
 * Defines two custom permission names as string constants under this package's namespace.
 */
package com.seltavio;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.seltavio.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.seltavio.permission.MIPUSH_RECEIVE";
    }
}
