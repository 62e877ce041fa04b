/*
 * Parses an Editable's text as a Long, returning null for non-numeric or out-of-range text.
 */
package com.talrafen.gozerotouch;

import android.text.Editable;

public class Utils {
    public static Long parseLong(final Editable text) {
        try {
            return Long.parseLong(text.toString());
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
