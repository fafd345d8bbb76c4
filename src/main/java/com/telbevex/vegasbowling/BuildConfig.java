package com.telbevex.vegasbowling;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
