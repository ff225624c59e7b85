/*
 * Each read and write advances offset by the number of bytes it moves, so subclasses build or
 * parse a message by calling these methods in wire order. getIntAt is the one read that leaves
 * offset where it is.
 */
package com.fenrenix.comm.data;

import java.io.UnsupportedEncodingException;

/**
 * Reads and writes big-endian values at a moving offset in a byte array.
 */
public class FormattedBuffer {

    // Fields

    protected byte[] buffer;
    /**
     * size is only stored here; subclasses such as RequestMessage set and read it.
     */
    protected int size;
    protected int offset;

    // Constructors

    public FormattedBuffer(byte[] buffer, int size, int offset) {
        this.buffer = buffer;
        this.size = size;
        this.offset = offset;
    }

    // Accessors

    public byte[] getFormattedBuffer() {
        return buffer;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    // Read methods

    protected int getIntAt(int position) {
        // Masking each byte with 0xff stops sign extension, so the bytes 00 00 01 02 give 258.
        return ((buffer[position] & 0xff) << 24) | ((buffer[position + 1] & 0xff) << 16)
             | ((buffer[position + 2] & 0xff) << 8) | (buffer[position + 3] & 0xff);
    }

    public int getIntData() {
        int value = getIntAt(offset);
        offset += 4;
        return value;
    }

    public long getLongData() {
        long high = getIntData();
        // The high word must be read first because each getIntData advances offset, and the low
        // word is masked to unsigned so a negative low int does not fill the upper bits with ones:
        // high 1 and low -1 give 0x1FFFFFFFF.
        return (high << 32) | (getIntData() & 0xffffffffL);
    }

    public byte[] getByteArrayData(int length) {
        byte[] data = new byte[length];
        // The bytes are copied into a new array of the requested length.
        System.arraycopy(buffer, offset, data, 0, length);
        offset += length;
        return data;
    }

    public String getStringData(int width, String characterSet) throws UnsupportedEncodingException {
        // width counts bytes, not characters.
        String value = new String(buffer, offset, width, characterSet);
        offset += width;
        return value;
    }

    // Write methods

    public void putIntData(int value) {
        // The most significant byte goes first, so 258 is written as 00 00 01 02.
        buffer[offset++] = (byte) (value >>> 24);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) value;
    }

    public void putByteData(byte value) {
        buffer[offset++] = value;
    }

    public void putByteArrayData(byte[] data, int length) {
        System.arraycopy(data, 0, buffer, offset, length);
        offset += length;
    }
}
