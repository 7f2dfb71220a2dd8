/*
 * Reads from another stream and XORs every byte with one fixed key, in both the single-byte and
 * the bulk read paths; end of stream (-1) passes through unchanged.
 */
package net.selnenex.holokilo.depth;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class XorInputStream extends FilterInputStream {
    private final byte key;

    public XorInputStream(InputStream inputStream, byte key) {
        super(inputStream);
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        int data = in.read();
        if (data != -1) {
            // The mask keeps the result in 0..255 even when the signed byte key is negative.
            return (data ^ key) & 0xFF;
        }
        return data;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = in.read(b, off, len);
        if (bytesRead > 0) {
            for (int i = 0; i < bytesRead; i++) {
                b[off + i] ^= key;
                b[off + i] &= 0xFF;
            }
        }
        return bytesRead;
    }
}
