package com.drarovex.pcoip.common;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
}
