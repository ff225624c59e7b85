package com.fenrenix.comm.message;

import com.fenrenix.comm.data.FormattedBuffer;

import java.io.UnsupportedEncodingException;

/**
 * A request to the BIS server: a 12-byte header (size, packet id 58, status 0) followed by data
 * and length-prefixed arguments.
 */
public class RequestMessage extends FormattedBuffer {

    // Constants

    public static final int HEADER_SIZE = 12;
    public static final int PACKET_ID = 58;

    // Constructors

    private RequestMessage(int maximumSize) {
        // size and offset both start past the header, leaving 12 bytes for setActualMessageSize to
        // fill in.
        super(new byte[maximumSize], HEADER_SIZE, HEADER_SIZE);
    }

    /**
     * maximumSize fixes the array; putting more than it holds throws.
     */
    public static RequestMessage create(int maximumSize) {
        return new RequestMessage(maximumSize);
    }

    // Message methods

    /**
     * Starts a new message after the header.
     */
    public void initialize() {
        offset = HEADER_SIZE;
    }

    /**
     * Writes the header for the data put so far.
     */
    public void setActualMessageSize() {
        // The size in the header counts the header itself; one int argument gives 12 + 4 + 4 = 20.
        size = offset;
        offset = 0;
        putIntData(size);
        putIntData(PACKET_ID);
        putIntData(0);
        // offset is restored so more data could still be appended after the header is written.
        offset = size;
    }

    public int getSize() {
        return size;
    }

    // Argument methods

    public void putIntArg(int value) {
        // Every argument is an int length followed by its value, so an int argument takes 8 bytes.
        putIntData(4);
        putIntData(value);
    }

    public void putByteArg(byte value) {
        putIntData(1);
        putByteData(value);
    }

    public void putStringArg(String value, String characterSet) throws UnsupportedEncodingException {
        putByteArrayArg(value == null ? null : value.getBytes(characterSet));
    }

    public void putByteArrayArg(byte[] value) {
        if (value == null) {
            // Length -1 marks null, distinct from an empty array, which has length 0.
            putIntData(-1);
        } else {
            putIntData(value.length);
            putByteArrayData(value, value.length);
        }
    }

    /**
     * Text bytes already in the connection's character set travel unchanged.
     */
    public void putByteArrayData(byte[] data, int length, String characterSet) {
        putByteArrayData(data, length);
    }
}
