package com.external.sdk;

import android.content.Context;

/*
 * Stand-in for the outside SDK behind com.external.sdk.SdkInitializer (no registry serves it): there
 * is no such SDK to start, so init does nothing.
 */
public class SdkInitializer {

    private SdkInitializer() {
    }

    public static void init(Context context) {
    }
}
