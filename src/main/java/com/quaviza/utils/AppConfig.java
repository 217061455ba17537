/*
 * Holds the request-signing key and the API and app versions sent in headers.
 */
package com.quaviza.utils;

public class AppConfig {
    public static final boolean DEBUG = false;

    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String API_VERSION = "1.2.0";
    public static final String APP_VERSION = "1.2.1";
}
