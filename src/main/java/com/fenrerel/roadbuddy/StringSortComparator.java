/*
 * Sorts maps alphabetically by one text entry with case not counted, so "adam" comes before "Bob".
 */
package com.fenrerel.roadbuddy;

import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Orders LinkedHashMaps by the String each holds under key, ignoring case (SOS contacts by
 * "Name").
 */
public class StringSortComparator implements Comparator<LinkedHashMap> {

    private final String key;

    public StringSortComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(LinkedHashMap first, LinkedHashMap second) {
        String firstString = (String) first.get(key);
        String secondString = (String) second.get(key);
        // Both maps must hold a String under key. A missing entry gives null and the call throws
        // NullPointerException; a value of another type throws ClassCastException at the casts.
        return firstString.compareToIgnoreCase(secondString);
    }
}
