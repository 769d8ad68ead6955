package com.torneren.app.tts_speaker;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.torneren.app.tts_speaker";
    public static final String BUILD_TYPE = "debug";
}
