/*
 * Checks that detectSSLHandshakeErrorFIPS finds an SSLHandshakeException two causes deep and
 * returns false for a chain that holds none.
 */
package com.manageengine.servicedesk.ssl.util.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class PKIXPathUtilTest {

    @Test
    public void detectsOnlyAHandshakeFailureInTheCauseChain() {
        PKIXPathUtil util = PKIXPathUtil.getInstance();
        Exception wrapped = new RuntimeException("provider error", new IOException(new SSLHandshakeException("no trust")));
        assertTrue(util.detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, wrapped));
        assertFalse(util.detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, new IOException("reset")));
    }
}
