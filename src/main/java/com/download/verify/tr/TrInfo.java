package com.download.verify.tr;

import com.download.verify.bencoding.types.BencodedDict;
import com.download.verify.bencoding.types.BencodedString;

/**
 * The info dictionary of a TR file: the md5 of the whole package and the SHA-1 of each 1 MiB
 * piece, 20 bytes each, back to back.
 */
public class TrInfo {

    private final BencodedDict info;

    TrInfo(BencodedDict info) {
        this.info = info;
    }

    public String getMd5Sum() {
        Object md5 = info.find(new BencodedString("md5sum"));
        // A missing or non-string md5sum gives "" rather than failing.
        return md5 instanceof BencodedString ? md5.toString() : "";
    }

    public byte[] getPiecesBlob() {
        Object pieces = info.find(new BencodedString("pieces"));
        if (!(pieces instanceof BencodedString)) {
            // An Error, not an exception, like TrInfoParser's parse failures.
            throw new Error("TR file has no pieces");
        }
        return ((BencodedString) pieces).getData();
    }
}
