package com.torrenex.backend.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Checks the password hash that a client sends (the client hashes the password: hex SHA-256 of
 * its UTF-8 bytes, the form stored for users) against a user's stored hash.
 */
public class PasswordHasher {

    /**
     * False for a missing hash; hex digits are compared without regard to case.
     */
    public static boolean verify(String passwordHash, String storedHash) {
        if (passwordHash == null || storedHash == null) {
            return false;
        }
        return MessageDigest.isEqual(passwordHash.toLowerCase().getBytes(StandardCharsets.UTF_8), storedHash.toLowerCase().getBytes(StandardCharsets.UTF_8));
    }
}
