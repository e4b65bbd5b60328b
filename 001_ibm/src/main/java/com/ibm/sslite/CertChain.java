package com.ibm.sslite;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * A node of a certificate chain, from the end entity towards its issuers.
 */
public class CertChain {
    private final byte[] encoded;
    private final CertChain next;

    CertChain(byte[] encoded, CertChain next) {
        this.encoded = encoded;
        this.next = next;
    }

    /**
     * Builds the chain of the given certificates, or null for none.
     */
    static CertChain of(Certificate[] certificates) throws CertificateEncodingException {
        CertChain chain = null;
        for (int k = certificates == null ? -1 : certificates.length - 1; k >= 0; k--) {
            chain = new CertChain(certificates[k].getEncoded(), chain);
        }
        return chain;
    }

    /**
     * @return the next node, the issuer's, or null at the end of the chain.
     */
    public CertChain next() {
        return next;
    }

    /**
     * @return the certificate's DER encoding.
     */
    public byte[] getEncoded() {
        return encoded;
    }
}
