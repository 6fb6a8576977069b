package com.sec.pcw.ui.common;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
