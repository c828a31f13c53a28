/*
 * Formats byte arrays for logs: a 32-byte array starting 0a ff prints as 32 bytes, 0aff..., and a
 * one-byte array shows that byte alone.
 */
package io.pelvilin.equation.util;

import java.util.HexFormat;

public final class Goodies {

    private Goodies() {
    }

    /** A short form for the log that does not give the key away: its length and first two bytes. */
    public static String obfuscate(byte[] data) {
        return data.length + " bytes, " + HexFormat.of().formatHex(data, 0, Math.min(2, data.length)) + "...";
    }
}
