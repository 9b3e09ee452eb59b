package com.framework.helpers;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import common.log.Logger2;

/**
 * Patching and hashing of large files: bspatch through jbsdiff, MD5 through the JDK.
 */
public class AppNativeHelper {

    /**
     * Applies a bsdiff patch to oldApk and writes the result to outApk.
     *
     * @return 0 on success, -1 on any failure
     */
    public static int applyPatch(String oldApk, String patch, String outApk) {
        // Opening outApk truncates any existing file, even if the patch then fails.
        try (OutputStream out = new FileOutputStream(outApk)) {
            // Both files are read whole into memory, so memory use grows with APK plus patch size.
            Patch.patch(Files.readAllBytes(new File(oldApk).toPath()), Files.readAllBytes(new File(patch).toPath()), out);
            return 0;
        } catch (Throwable e) {
            Logger2.w(e, "applyPatch failed");
            return -1;
        }
    }

    /** Lower-case hex MD5 of the file, or "" when it can't be read. */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte: 16 bytes give a 32-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
