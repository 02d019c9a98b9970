package com.drarovex.pcoip.core.client;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
