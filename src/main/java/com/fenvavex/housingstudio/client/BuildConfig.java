package com.fenvavex.housingstudio.client;

/** Build-time deployment settings. */
public final class BuildConfig {
    public static final boolean PRODUCTION = true;
    public static final String BACKEND_URI = "wss://api.build-sync.example";

    private BuildConfig() {
    }
}
