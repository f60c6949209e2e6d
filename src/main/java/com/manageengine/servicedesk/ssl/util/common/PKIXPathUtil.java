/*
 * Recognizes SSL handshake or certificate failures buried inside other exceptions, through one
 * shared stateless instance, and can log the match at WARNING.
 */
package com.manageengine.servicedesk.ssl.util.common;

import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

public class PKIXPathUtil {
    private static final Logger LOGGER = Logger.getLogger(PKIXPathUtil.class.getName());
    private static PKIXPathUtil pkixPathUtil = new PKIXPathUtil();

    public enum ErrorCode {
        UNKNOWN_ERROR
    }

    public static PKIXPathUtil getInstance() {
        return pkixPathUtil;
    }

    /**
     * True when the exception or any cause in its chain is an SSLHandshakeException or a
     * CertificateException: FIPS-mode providers wrap handshake failures in other exceptions.
     */
    public boolean detectSSLHandshakeErrorFIPS(ErrorCode errorCode, boolean isLogRequired, Exception ex) {
        // Stops at the first match: for a RuntimeException wrapping an IOException wrapping an
        // SSLHandshakeException, the third link matches and is the one logged. A null ex gives
        // false.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLHandshakeException || cause instanceof CertificateException) {
                if (isLogRequired) {
                    // errorCode only labels the message; it never changes the result.
                    LOGGER.log(Level.WARNING, "SSL handshake error " + errorCode, cause);
                }
                return true;
            }
        }
        return false;
    }
}
