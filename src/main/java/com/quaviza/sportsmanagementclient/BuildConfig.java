package com.quaviza.sportsmanagementclient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
