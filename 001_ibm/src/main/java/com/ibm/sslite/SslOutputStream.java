/*
 * Gives an SslConnection an OutputStream face. Each write either copies bytes straight to the
 * connection's raw stream when passThrough is set, or hands them to writeRecord as an
 * application-data record. flush always works on the raw stream. close detaches the connection and
 * then closes it, so later writes and flushes throw IOException.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.OutputStream;

final class SslOutputStream extends OutputStream {

    /**
     * A shared one-byte buffer, so write(int) is synchronized to keep two callers from overwriting
     * it before it is sent.
     */
    private byte singleByte[] = new byte[1];
    private SslConnection connection;

    SslOutputStream(SslConnection connection) throws IOException {
        this.connection = connection;
    }

    public void close() throws IOException {
        SslConnection connection;
        if ((connection = this.connection) != null) {
            this.connection = null;
            connection.close();
        }
    }

    public void flush() throws IOException {
        SslConnection connection;
        if ((connection = this.connection) == null) {
            throw new IOException(decryptString(""));
        } else {
            // Flushes the raw stream in both modes, because that stream carries both pass-through
            // bytes and encoded records.
            connection.rawOut.flush();
            return;
        }
    }

    public synchronized void write(int someOctet) throws IOException {
        // The cast keeps only the low 8 bits, so 0x1FF is written as 0xFF, as
        // OutputStream.write(int) requires.
        singleByte[0] = (byte) someOctet;
        write(singleByte, 0, 1);
    }

    public void write(byte[] someData) throws IOException {
        write(someData, 0, someData.length);
    }

    public void write(byte[] someData, int offset, int length) throws IOException {
        SslConnection connection;
        if ((connection = this.connection) == null) {
            throw new IOException(decryptString(""));
        }
        // passThrough is read on every call, so a change to it applies from the next write onward.
        if (connection.passThrough) {
            connection.rawOut.write(someData, offset, length);
        } else {
            // record type 23: application data
            connection.writeRecord(23, someData, offset, length, 1);
        }
    }

    protected void finalize() {
    }

    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decryptString(String encryptedString) {
        char[] chars = encryptedString.toCharArray();
        int length = chars.length;
        int i = 0;
        // For lengths over 1 the flag starts at 1, so each pass of the outer loop checks the index
        // before transforming the next character.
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

                // The key repeats every five characters; for example index 8 gives 8 % 5 = 3 and
                // takes the case 3 key.
                switch (i % 5) {

                    case 0:
                        key = 12;
                        break;

                    case 1:
                        key = 47;
                        break;

                    case 2:
                        key = 40;
                        break;

                    case 3:
                        key = 122;
                        break;

                    default:
                        key = 33;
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
