package com.torvalio.browser2;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
