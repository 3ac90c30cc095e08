/*
 * Holds the custom JPush message permission name as a constant.
 */
package com.cylazo.doctorapp;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.cylazo.doctorapp.permission.JPUSH_MESSAGE";
    }
}
