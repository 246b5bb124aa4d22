package com.torrenex.common.security;

import com.torrenex.common.util.PasswordObfuscator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads passwords written by the password tool (torrenex_obfuscate) and checks passwords against
 * the stored hashes of users (hex SHA-256 of the password's UTF-8 bytes). The REST API hands the
 * cleartext password to {@link #verify}; the desktop client hashes it itself, and its login hands
 * that hash to {@link #verifyHash}.
 */
public class PasswordHasher {

    /**
     * The password of an obfuscated value; a plain value (also "") is returned as it is.
     */
    public static String decode(String value) {
        return PasswordObfuscator.deobfuscate(value);
    }

    /**
     * True if the cleartext password hashes to the stored hash; false for a missing hash.
     */
    public static boolean verify(String password, String storedHash) {
        return password != null && verifyHash(hash(password), storedHash);
    }

    /**
     * True if the hash a client computed equals the stored hash; false for a missing hash.
     */
    public static boolean verifyHash(String passwordHash, String storedHash) {
        if (passwordHash == null || storedHash == null) {
            return false;
        }
        return MessageDigest.isEqual(passwordHash.toLowerCase().getBytes(StandardCharsets.UTF_8), storedHash.toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The hash that is stored for a password.
     */
    public static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
