package com.sec.pcw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
