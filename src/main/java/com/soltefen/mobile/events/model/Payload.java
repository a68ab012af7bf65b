/*
 * Lets an event carry a prefix of a larger buffer without copying it until the bytes are read.
 */
package com.soltefen.mobile.events.model;

import java.util.Arrays;

/**
 * Bytes an event carries: the first length bytes of the given buffer.
 */
public class Payload {

    private final byte[] bytes;
    private final int length;

    public Payload(byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }

    public byte[] getBytes() {
        // Returns the buffer itself when the length covers all of it, so writes to the result
        // reach this payload; otherwise it copies, for example a buffer of 8 with length 5 gives a
        // new 5-byte array.
        return length == bytes.length ? bytes : Arrays.copyOf(bytes, length);
    }
}
