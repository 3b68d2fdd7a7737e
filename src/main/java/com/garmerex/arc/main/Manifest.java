package com.garmerex.arc.main;

/**
 * Holds permission names as constants so code need not repeat the string literal.
 */
public final class Manifest {

    /** Permission declarations */
    public static final class permission {

        /** Permission to receive push notifications from GCM */
        public static final String C2D_MESSAGE = "com.garmerex.arc.wfa.permission.C2D_MESSAGE";
    }
}
