/*
 * Builds byte records from numbers. Each toBytes writes the value big-endian into a new buffer of
 * exactly its size, and concat joins the parts in argument order.
 */
package com.ali.telescope.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Big-endian encodings of the record fields: short 2 bytes, int 4 bytes, long 8 bytes.
 */
public class ByteUtils {

    public static byte[] toBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] toBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * With no parts the result is an empty array; a null part throws NullPointerException when its
     * length is read.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
