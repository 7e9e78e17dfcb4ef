package com.eltato.trtc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
