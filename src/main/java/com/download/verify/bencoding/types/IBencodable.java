package com.download.verify.bencoding.types;

/**
 * A bencoded value: its text form and its bytes.
 */
public interface IBencodable {
    String bencodedString();

    /**
     * The encoded bytes; string data may be binary, so prefer this over bencodedString.
     */
    byte[] bencode();
}
