/*
 * Queries the contacts provider's phone table on the calling thread and turns each row into a
 * name/phone JSON object. The caller receives the whole array as text.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the phone contacts. Needs READ_CONTACTS; the caller checks it first.
 */
public class ContactUtil {

    private final Context context;

    public ContactUtil(Context context) {
        this.context = context;
    }

    /**
     * Hands the callback a JSON array of {"name", "phone"}, one entry per phone number, on the
     * calling thread.
     */
    public void fetchPhoneContacts(PhoneListCallback callback) {
        JSONArray contacts = new JSONArray();
        // The projection order fixes the column indexes read below: index 0 is the display name
        // and index 1 the number.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        // query can return null; the callback is still called, and it then receives "[]".
        if (cursor != null) {
            while (cursor.moveToNext()) {
                JSONObject contact = new JSONObject();
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                // A contact with several numbers appears once per number, and nothing here merges
                // or removes repeated entries.
                contacts.add(contact);
            }
            cursor.close();
        }
        callback.onResult(contacts.toJSONString());
    }
}
