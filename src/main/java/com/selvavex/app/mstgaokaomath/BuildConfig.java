package com.selvavex.app.mstgaokaomath;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
