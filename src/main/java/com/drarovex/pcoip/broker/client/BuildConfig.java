package com.drarovex.pcoip.broker.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
