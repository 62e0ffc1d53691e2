/*
 * Exposes four volatile static flags through getters. volatile makes a write on one thread visible
 * to readers on other threads, and the package-private fields can be changed only from this
 * package.
 */
package com.zalrabex.music90s.radio;

/**
 * The app's view of the network, kept in static flags that default to true (nothing in the app
 * turns them off).
 */
public final class NetworkState {
    static volatile boolean available = true;
    static volatile boolean connected = true;
    static volatile boolean downloadAllowed = true;
    static volatile boolean cellularAllowed = true;

    private NetworkState() {
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }

    public static boolean isCellularAllowed() {
        return cellularAllowed;
    }
}
