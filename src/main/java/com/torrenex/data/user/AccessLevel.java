package com.torrenex.data.user;

/**
 * What a user may do on the server.
 */
public enum AccessLevel {
    ADMIN
}
