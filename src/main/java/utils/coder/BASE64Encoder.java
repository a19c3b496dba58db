/*
 * Supplies CharacterEncoder with a 3-byte atom, a 57-byte line and the conversion of one atom into
 * four characters.
 */
package utils.coder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Standard Base64: each 3-byte atom becomes 4 characters, a short last atom is padded with '=',
 * and lines hold 57 bytes (76 characters).
 */
public class BASE64Encoder extends CharacterEncoder {

    private static final char[] PEM_ARRAY = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    @Override
    protected int getBytesPerAtom() {
        return 3;
    }

    @Override
    protected int getBytesPerLine() {
        return 57;
    }

    @Override
    protected void encodeAtom(OutputStream stream, byte[] buffer, int offset, int length) throws IOException {
        // Masking with 0xff makes the byte unsigned, so the shifts bring in no sign bits; missing
        // bytes count as 0.
        int a = buffer[offset] & 0xff;
        int b = length > 1 ? buffer[offset + 1] & 0xff : 0;
        int c = length > 2 ? buffer[offset + 2] & 0xff : 0;
        stream.write(PEM_ARRAY[a >>> 2]);
        // Worked: "Ma" (0x4D, 0x61) gives indices 19, 22 and 4, so "TWE" followed by one '='.
        stream.write(PEM_ARRAY[((a << 4) & 0x30) | (b >>> 4)]);
        stream.write(length > 1 ? PEM_ARRAY[((b << 2) & 0x3c) | (c >>> 6)] : '=');
        stream.write(length > 2 ? PEM_ARRAY[c & 0x3f] : '=');
    }
}
