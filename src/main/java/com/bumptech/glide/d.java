package com.bumptech.glide;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Message formatting and image type detection helpers.
 */
public final class d {

    private d() {
    }

    /** Image type of the stream by the first parser that recognises it; the stream is reset after each. */
    public static ImageHeaderParser.ImageType o(List parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
        return ImageHeaderParserUtils.getType(parsers, is, byteArrayPool);
    }

    /** Image type of the buffer by the first parser that recognises it; the buffer is rewound after each. */
    public static ImageHeaderParser.ImageType p(List parsers, ByteBuffer buffer) throws IOException {
        return ImageHeaderParserUtils.getType(parsers, buffer);
    }

    /** Substitutes each %s in order with an argument; extra arguments are appended in brackets. */
    public static String u(String template, Object... args) {
        return Strings.lenientFormat(template, args);
    }
}
