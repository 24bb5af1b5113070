/*
 * parse splits a raw advertisement into AD structures keyed by type. The static helpers read one
 * structure's payload as raw bytes, a Tx power, or manufacturer data made of a company id and
 * flags.
 */
package com.oblevex.justinmobile.obscured;

import android.util.SparseArray;

import java.util.Arrays;

/** One AD structure (length, type, payload) of an advertisement. */
public class ScanRecordParser {
    private final int type;
    private final byte[] payload;

    private ScanRecordParser(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    /** The AD structures of a raw scan record, keyed by AD type; a malformed tail is dropped. */
    public static SparseArray<ScanRecordParser> parse(byte[] scanRecord) {
        SparseArray<ScanRecordParser> records = new SparseArray<>();
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            // The length byte counts the type byte plus the payload. For {02, 01, 06}: length 2,
            // type 0x01, payload {06}, and the next index 3 ends the loop.
            int length = scanRecord[index] & 0xff;
            // A zero length marks padding. A structure running past the end stops parsing, and the
            // structures already read are kept.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xff;
            // A repeated AD type replaces the earlier entry, because SparseArray.put overwrites
            // it.
            records.put(type, new ScanRecordParser(type, Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
            index += length + 1;
        }
        return records;
    }

    public static byte[] getPayload(ScanRecordParser record) {
        return record.payload;
    }

    public static int getTxPower(ScanRecordParser record) {
        // The byte is read as signed, so 0xC5 gives -59. An empty payload gives 0.
        return record.payload.length > 0 ? record.payload[0] : 0;
    }

    public static ManufacturerData parseManufacturerData(ScanRecordParser record) {
        // The company id is little-endian: {0x34, 0x12, 0x01} gives id 0x1234 and flags 1. Fewer
        // than three bytes gives null.
        return record.payload.length < 3 ? null : new ManufacturerData(
                (record.payload[0] & 0xff) | (record.payload[1] & 0xff) << 8, record.payload[2] & 0xff);
    }

    @Override
    public String toString() {
        return String.format("0x%02X:%s", type, HexUtil.toHex(payload));
    }
}
