package com.bumptech.glide;

/**
 * Ordinal of an enum value stored as an int (ordinal + 1, with 0 for null), for switches on it.
 */
public final class EnumOrdinal {

    private EnumOrdinal() {
    }

    public static int a(int value) {
        if (value != 0) {
            return value - 1;
        }
        throw new NullPointerException();
    }
}
