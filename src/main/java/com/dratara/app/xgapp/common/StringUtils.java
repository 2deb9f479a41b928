/*
 * Null-tolerant string helpers: emptiness checks, number parsing that falls back to 0 instead of
 * throwing, and building a query string from a JSON object. isNullOrEmpty, parseInt and
 * parseAmount are plain aliases that return exactly what the method they call returns.
 */
package com.dratara.app.xgapp.common;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    public static boolean isEmpty(String str) {
        // Whitespace counts as content, so " " is not empty.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNullOrEmpty(String str) {
        return isEmpty(str);
    }

    /**
     * 0 for null or text that is not a whole number (pages may send "undefined").
     */
    public static int toInt(String str) {
        try {
            // trim() lets " 42 " parse as 42; "4.5", "abc", null and values beyond
            // Integer.MAX_VALUE all give 0.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseInt(String str) {
        return toInt(str);
    }

    public static float parseFloat(String str) {
        try {
            // Same fallback as toInt: " 9.90 " gives 9.9, while null or "abc" gives 0.
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    public static float parseAmount(String amount) {
        return parseFloat(amount);
    }

    /**
     * Appends the params, URL-encoded, as a query: after "?" or, when the url has one, after "&".
     */
    public static String appendParams(String url, JSONObject params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(url);
        // Chosen once from the original url: "a?x=1" with {k:"v w"} gives "a?x=1&k=v+w", and "a"
        // gives "a?k=v+w".
        String separator = url.contains("?") ? "&" : "?";
        for (String key : params.keySet()) {
            String value = params.getString(key);
            sb.append(separator)
                    .append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            separator = "&";
        }
        return sb.toString();
    }
}
