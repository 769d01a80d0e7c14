/*
 * Static helpers for the batch: a zip readability check, stripping of the file extension, and
 * SHA-256 hashing of passwords.
 */
package fr.branovel.console.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipFile;

public class BatchUtils {

    public static boolean isValidZipFile(File file) {
        // Opening reads only the zip's central directory, so true means that directory is
        // readable, not that every entry is.
        try (ZipFile zipFile = new ZipFile(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getNameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names such as ".zip" whole, while "a.b.zip" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Gives 64 lowercase hex characters computed from the UTF-8 bytes.
            return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
