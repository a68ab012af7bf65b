/*
 * Encodes outgoing event bytes with an EncryptionKey and tells which key, by the name the receiver
 * knows it under, is current.
 */
package com.soltefen.mobile.transport.support;

import android.util.Pair;

import com.soltefen.mobile.crypto.EncryptionKey;

/**
 * Encodes event bytes before they are sent (registry slot 20).
 */
public interface PayloadEncoder {

    byte[] encode(byte[] data, EncryptionKey key);

    /**
     * The name the receiver knows the current key by, and the key itself.
     */
    Pair<String, EncryptionKey> getEncodingInfo();
}
