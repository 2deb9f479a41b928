/*
 * Stores the context it is built with and exposes no methods, so constructing it has no other
 * effect.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;

/**
 * Holds the context for third-party calls. ThirdHandler constructs it; it has no calls yet.
 */
public class ThirdPartyHelper {

    private final Context context;

    public ThirdPartyHelper(Context context) {
        this.context = context;
    }
}
