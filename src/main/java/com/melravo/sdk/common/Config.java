package com.melravo.sdk.common;

/**
 * Switches of the SDK itself. serverUrl is the address of the back end, set by the host app
 * before Pam.init.
 */
public class Config {
    public static boolean testMode = false;
    public static boolean enabled = true;
    public static String serverUrl;
}
