package com.valvidor.videotomp3converter;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
