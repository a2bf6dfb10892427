package com.syrivo.jump;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
