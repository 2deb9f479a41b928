/*
 * The callback through which ContactUtil delivers contacts, called once per fetch on the fetching
 * thread.
 */
package com.dratara.app.xgapp.common;

/**
 * Receives the phone contacts from ContactUtil as a JSON array text.
 */
public interface PhoneListCallback {
    void onResult(String json);
}
