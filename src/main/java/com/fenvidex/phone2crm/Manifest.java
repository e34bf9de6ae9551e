/*
 * Groups Android permission name strings as constants, reachable as Manifest.permission fields
 * instead of repeated literals.
 */
package com.fenvidex.phone2crm;

public final class Manifest {
    public static final class permission {
        
        /**
         * Values match the platform's full permission names, so they work wherever Android expects
         * a permission string.
         */
        public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
        public static final String MANAGE_ACCOUNTS = "android.permission.MANAGE_ACCOUNTS";
        public static final String USE_CREDENTIALS = "android.permission.USE_CREDENTIALS";

    }
}
