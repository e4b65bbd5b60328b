/*
 * An IOException that records why an SSL connection failed: a reason code, an alert code, an
 * optional wrapped exception, and a correlator object and peer address that any holder can set.
 * The ALERT_ constants follow the SSL/TLS alert description numbers, and the REASON_ constants say
 * where the failure arose. getMessage joins reason, alert and the wrapped exception into one line,
 * taking its separator text from decryptString.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

public class SslException extends IOException {

    /**
     * These values go into the alert field and keep the numbers the SSL/TLS alert protocol uses,
     * so an alert read from the wire can be stored as is.
     */
    public static final int ALERT_UNEXPECTED_MESSAGE = 10;
    public static final int ALERT_BAD_RECORD_MAC = 20;
    public static final int ALERT_DECRYPTION_FAILED = 21;
    public static final int ALERT_RECORD_OVERFLOW = 22;
    public static final int ALERT_DECOMPRESSION_FAILURE = 30;
    public static final int ALERT_HANDSHAKE_FAILURE = 40;
    public static final int ALERT_NO_CERTIFICATE = 41;
    public static final int ALERT_BAD_CERTIFICATE = 42;
    public static final int ALERT_UNSUPPORTED_CERTIFICATE = 43;
    public static final int ALERT_CERTIFICATE_REVOKED = 44;
    public static final int ALERT_CERTIFICATE_EXPIRED = 45;
    public static final int ALERT_CERTIFICATE_UNKNOWN = 46;
    public static final int ALERT_ILLEGAL_PARAMETER = 47;
    public static final int ALERT_UNKNOWN_CA = 48;
    public static final int ALERT_ACCESS_DENIED = 49;
    public static final int ALERT_DECODE_ERROR = 50;
    public static final int ALERT_DECRYPT_ERROR = 51;
    public static final int ALERT_EXPORT_RESTRICTION = 60;
    public static final int ALERT_PROTOCOL_VERSION = 70;
    public static final int ALERT_INSUFFICIENT_SECURITY = 71;
    public static final int ALERT_INTERNAL_ERROR = 80;
    public static final int ALERT_USER_CANCELED = 90;
    /**
     * These values go into the reason field: an alert received from the peer, an alert sent to it,
     * an I/O failure, or a protocol failure.
     */
    public static final int REASON_ALERT_RECEIVED = 1;
    public static final int REASON_ALERT_SENT = 2;
    public static final int REASON_IO = 3;
    public static final int REASON_PROTOCOL = 4;
    /**
     * All five fields are public and mutable; neither constructor sets correlator or peer, so
     * callers fill those in directly after construction.
     */
    public int reason;
    public int alert;
    public Exception exception;
    public Object correlator;
    public InetAddress peer;

    /**
     * Leaves reason and alert at 0, which matches none of the constants, and exception null.
     */
    public SslException() {
    }

    /**
     * Package-private, so only code in this package can set reason, alert and the cause together.
     */
    SslException(int reason, int alert, Exception exception) {
        this.reason = reason;
        this.alert = alert;
        this.exception = exception;
    }

    public String getMessage() {
        // A null exception is appended as the text "null" by StringBuffer.append(Object), so the
        // message still forms.
        return (new StringBuffer(decryptString(""))).append(reason).append(decryptString("")).append(alert).append(decryptString("")).append(exception).toString();
    }

    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decryptString(String s) {
        // toCharArray returns a fresh array, so the XOR below changes only the copy and the
        // caller's string is untouched.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        // When length is over 1 the flag starts at 1, so the outer loop checks the bound before
        // the first character.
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

                // The key depends on position modulo 5; for example index 7 gives 7 % 5 = 2 and
                // takes the case 2 key.
                switch (i % 5) {

                    case 0:
                        key = 96;
                        break;

                    case 1:
                        key = 86;
                        break;

                    case 2:
                        key = 117;
                        break;

                    case 3:
                        key = 93;
                        break;

                    default:
                        key = 28;
                        break;
                }
                chars1[j] = (char) (k ^ key);
                i++;
                // After each character the flag is set so that control returns to the outer loop,
                // which either returns or clears the flag and handles the next index.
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
