package com.fenrenix.bis.impl;

//  Class that provides the ability to return both a result buffer and the
//  result buffer size.
//  -----------------------------------------------------------------------------
final class BISDataBuffer {

    //  Fields
    //  -------------------------------------------------------------------------

    private byte[] buffer;
    /**
     * Size and buffer are stored independently. Nothing here ties bufferSize to buffer.length.
     */
    private int    bufferSize;


    //  Methods
    //  -------------------------------------------------------------------------

    BISDataBuffer (int bufferSize, byte[] buffer) {
        this.bufferSize = bufferSize;
        this.buffer = buffer;
    }


    //  Accessor methods
    //  -------------------------------------------------------------------------

    byte[] getBuffer () {
        return buffer;
    }

    int getBufferSize () {
        return bufferSize;
    }
}
