package com.fenrenix.comm.message;

import com.fenrenix.comm.data.FormattedBuffer;

import java.io.UnsupportedEncodingException;

/**
 * A response from the BIS server: a 12-byte header (size, packet id, status) followed by data and
 * length-prefixed arguments.
 */
public class ResponseMessage extends FormattedBuffer {

    // Constructors

    private ResponseMessage(byte[] message, int size) {
        // offset starts at 0, on the header; arguments begin at 12.
        super(message, size, 0);
    }

    public static ResponseMessage create(byte[] message, int size) {
        return new ResponseMessage(message, size);
    }

    // Header methods

    public int getPacketID() {
        // Header fields are read at fixed positions, leaving the offset unchanged.
        return getIntAt(4);
    }

    public int getStatus() {
        return getIntAt(8);
    }

    // Argument methods (each value follows its int length)

    public int getIntArg() {
        // The length prefix is read and dropped, so the value is assumed to be 4 bytes.
        getIntData();
        return getIntData();
    }

    public long getLongArg() {
        // The length prefix is dropped; the value is read as 8 bytes.
        getIntData();
        return getLongData();
    }

    public String getStringArg(String characterSet) throws UnsupportedEncodingException {
        int length = getIntData();
        // A negative length stands for null, as RequestMessage writes -1 for it.
        return (length < 0) ? null : getStringData(length, characterSet);
    }

    /**
     * Text bytes in the connection's character set are handed on unchanged.
     */
    public byte[] getByteArrayData(int length, String characterSet) {
        return getByteArrayData(length);
    }
}
