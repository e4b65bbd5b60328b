package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

public class SslException extends IOException {

    public static final int ERR_10 = 10;
    public static final int ERR_20 = 20;
    public static final int ERR_21 = 21;
    public static final int ERR_22 = 22;
    public static final int ERR_30 = 30;
    public static final int ERR_40 = 40;
    public static final int ERR_41 = 41;
    public static final int ERR_42 = 42;
    public static final int ERR_43 = 43;
    public static final int ERR_44 = 44;
    public static final int ERR_45 = 45;
    public static final int ERR_46 = 46;
    public static final int ERR_47 = 47;
    public static final int ERR_48 = 48;
    public static final int ERR_49 = 49;
    public static final int ERR_50 = 50;
    public static final int ERR_51 = 51;
    public static final int ERR_60 = 60;
    public static final int ERR_70 = 70;
    public static final int ERR_71 = 71;
    public static final int ERR_80 = 80;
    public static final int ERR_90 = 90;
    public static final int ERR_1 = 1;
    public static final int ERR_2 = 2;
    public static final int ERR_3 = 3;
    public static final int ERR_4 = 4;
    public int reason;
    public int alert;
    public Exception exception;
    public Object correlator;
    public InetAddress peer;

    public SslException() {
    }

    SslException(int err, int alert1, Exception exception1) {
        reason = err;
        alert = alert1;
        exception = exception1;
    }

    public String getMessage() {
        return (new StringBuffer(decryptString(""))).append(reason).append(decryptString("")).append(alert).append(decryptString("")).append(exception).toString();
    }

    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decryptString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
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
