package com.soltefen.mobile.crypto;

/**
 * A key a PayloadEncoder encodes with.
 */
public interface EncryptionKey {
}
