/*
 * Gives an SslConnection an InputStream face: the array read and available pass straight to the
 * connection, and the single-byte read and skip are built on top of the array read. close detaches
 * the connection and then closes it. After that every read or available call throws IOException,
 * and a second close does nothing.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;

final class SslInputStream extends InputStream {

    /**
     * A shared one-byte buffer, so read() is synchronized to keep two callers from overwriting
     * each other's byte.
     */
    private byte singleByte[];
    private SslConnection connection;

    SslInputStream(SslConnection connection) throws IOException {
        this.connection = connection;
        singleByte = new byte[1];
    }

    public void close() throws IOException {
        SslConnection connection;
        // Copying the field to a local and nulling it before closing means the connection is
        // closed at most once, even if close is called again.
        if ((connection = this.connection) != null) {
            this.connection = null;
            connection.close();
        }
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public synchronized int read() throws IOException {
        // Masking with 0xff turns the signed byte into 0 to 255, so a 0xFF byte returns 255 and is
        // not mistaken for the -1 end-of-stream marker.
        return read(singleByte, 0, 1) != -1 ? singleByte[0] & 0xff : -1;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        SslConnection connection;
        // Reading the field once into a local means a close between the check and the call cannot
        // cause a NullPointerException here.
        if ((connection = this.connection) == null) {
            throw new IOException(decryptString(""));
        } else {
            return connection.read(buffer, offset, length);
        }
    }

    public int available() throws IOException {
        SslConnection connection;
        if ((connection = this.connection) == null) {
            throw new IOException(decryptString(""));
        } else {
            return connection.available();
        }
    }

    public synchronized long skip(long skipCount) throws IOException {
        long skip;
        // Reads one byte at a time and stops at the requested count or at end of stream, returning
        // the number actually skipped; asking for 10 with 4 bytes left returns 4.
        for (skip = 0L; skip < skipCount && read() >= 0; skip++);
        return skip;
    }

    protected void finalize() {
    }

    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decryptString(String encryptedString) {
        char[] chars = encryptedString.toCharArray();
        int length = chars.length;
        int i = 0;
        // Starting the flag at 1 for lengths over 1 makes the outer loop test the index against
        // the length before each character.
        int check = length > 1 ? 1 : 0;
        while (true) {
            if (check != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                check = 0;
                continue;
            }
            char[] chars1 = chars;
            int j = i;
            while (true) {
                int k = chars1[j];
                int key;

                // Each position picks one of five keys by index modulo 5; for example index 5
                // wraps to case 0.
                switch (i % 5) {

                    case 0:
                        key = 24;
                        break;

                    case 1:
                        key = 5;
                        break;

                    case 2:
                        key = 68;
                        break;

                    case 3:
                        key = 95;
                        break;

                    default:
                        key = 36;
                        break;
                }
                chars1[j] = (char) (k ^ key);
                i++;
                if (length != 0) {
                    check = 1;
                    break;
                }
                chars1 = chars;
                j = length;
            }
        }
    }
}
