package com.ibm.sslite;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * A node of a certificate chain, from the end entity towards its issuers.
 */
public class i {
    private final byte[] encoded;
    private final i next;

    i(byte[] encoded, i next) {
        this.encoded = encoded;
        this.next = next;
    }

    /**
     * Builds the chain of the given certificates, or null for none.
     */
    static i of(Certificate[] certificates) throws CertificateEncodingException {
        i chain = null;
        for (int k = certificates == null ? -1 : certificates.length - 1; k >= 0; k--) {
            chain = new i(certificates[k].getEncoded(), chain);
        }
        return chain;
    }

    /**
     * @return the next node, the issuer's, or null at the end of the chain.
     */
    public i m() {
        return next;
    }

    /**
     * @return the certificate's DER encoding.
     */
    public byte[] n() {
        return encoded;
    }
}
