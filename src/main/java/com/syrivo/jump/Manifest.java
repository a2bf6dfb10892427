/*
 * Exposes the app's custom JPush message permission name as a string constant.
 */
package com.syrivo.jump;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.syrivo.jump.permission.JPUSH_MESSAGE";
    }
}
