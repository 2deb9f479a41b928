/*
 * Orders strings by String.compareTo, so uppercase letters sort before lowercase ones.
 */
package com.dratara.app.xgapp.api;

import java.util.Comparator;

class KeyComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        return o1.compareTo(o2);
    }
}
