package com.sec.pcw.player;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
