package com.igexin.slavesdk;

import android.content.Context;

/**
 * A stand-in for the push SDK's MessageManager, not the real one: its jar is not served by any
 * registry. It only records that the SDK initialised it; no push service runs.
 */
public class MessageManager {

    private static final MessageManager INSTANCE = new MessageManager();

    private volatile boolean initialized;

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
