package com.bumptech.glide;

import app.captions.Translation;
import app.captions.TranslationList;
import app.function.Func2;

import com.google.common.base.Preconditions;

import java.util.Iterator;

import kotlin.sequences.SequencesKt;

/**
 * Index and state checks (guava's Preconditions) and the sequence-iterator builder, called
 * statically from across the app.
 */
public final class c_2 {

    private c_2() {
    }

    /**
     * Iterator whose values the block yields; the block runs lazily, resumed by hasNext and next,
     * with the sequence scope and the continuation as its two arguments.
     */
    public static Iterator A(Func2 block) {
        return SequencesKt.iterator((scope, continuation) -> block.invoke(scope, continuation));
    }

    /**
     * Appends a text line to the default translation of the list: the first line starts it, each
     * later line is joined to it with a space.
     */
    public static void G(TranslationList list, String line) {
        Translation item = list.findTranslation(null);
        if (item == null) {
            list.addTranslation("default", line);
        } else if (item.text == null || item.text.isEmpty()) {
            item.text = line;
        } else {
            item.text = item.text + " " + line;
        }
    }

    /** Throws IllegalArgumentException with the formatted message unless the expression holds. */
    public static void f(boolean expression, String template, long value) {
        Preconditions.checkArgument(expression, template, value);
    }

    /** Returns index when 0 <= index < size, else throws IndexOutOfBoundsException. */
    public static int g(int index, int size) {
        return Preconditions.checkElementIndex(index, size);
    }

    /** Throws IndexOutOfBoundsException unless 0 <= start <= end <= size. */
    public static void j(int start, int end, int size) {
        Preconditions.checkPositionIndexes(start, end, size);
    }

    /** Throws IllegalStateException with the message unless the expression holds. */
    public static void k(boolean expression, Object message) {
        Preconditions.checkState(expression, message);
    }
}
