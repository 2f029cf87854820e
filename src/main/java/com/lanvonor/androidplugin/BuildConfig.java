package com.lanvonor.androidplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
