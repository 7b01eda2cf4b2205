/*
 * Holds one record in public fields and turns it into a binary event with a fixed report code, the
 * timestamp the caller set, and a payload that writes the fields in a fixed order. Name and
 * message are each written as a byte length followed by their bytes.
 */
package com.ali.telescope.internal.plugins.records;

import com.ali.telescope.event.api.BinaryEvent;
import com.ali.telescope.internal.report.ReportCodes;

public class SerializableRecord implements BinaryEvent {
    /**
     * Written as a short, as are status, level and count, so larger values wrap: 70000 becomes
     * 4464.
     */
    public int kind;
    public String name;
    public String message;
    public int status;
    public int level;
    public int code;
    public int count;
    public int extra;
    public long timestamp;

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public short getCode() {
        return ReportCodes.SERIALIZABLE_RECORD;
    }

    @Override
    public byte[] getPayload() {
        // Nulls are replaced in the fields themselves, so serializing changes the record. The
        // length prefixes count bytes in the platform default charset, not characters.
        if (name == null) {
            name = "";
        }
        if (message == null) {
            message = "";
        }
        // code and extra are truncated to short but written with the int encoding
        return com.ali.telescope.util.ByteUtils.concat(
                com.ali.telescope.util.ByteUtils.toBytes((short) kind),
                com.ali.telescope.util.ByteUtils.toBytes(name.getBytes().length),
                name.getBytes(),
                com.ali.telescope.util.ByteUtils.toBytes(message.getBytes().length),
                message.getBytes(),
                com.ali.telescope.util.ByteUtils.toBytes((short) status),
                com.ali.telescope.util.ByteUtils.toBytes((short) level),
                com.ali.telescope.util.ByteUtils.toBytes((int) (short) code),
                com.ali.telescope.util.ByteUtils.toBytes((short) count),
                com.ali.telescope.util.ByteUtils.toBytes((int) (short) extra));
    }
}
