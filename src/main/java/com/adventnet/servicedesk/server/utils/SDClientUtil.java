/*
 * Works out the base URL of the local web server and polls a status servlet there until it answers
 * or a timeout passes. The constructor fills the static fields that isServerAlreadyRunning and the
 * static getters read, so an instance must be built before either is useful. main builds one,
 * polls about once per second for up to the given seconds, and on success hands the URL to the
 * Windows URL handler to open a browser. isServerAlreadyRunning picks the http or https connection
 * code by scheme. It counts an exact marker reply as proof the server is up, and on https a
 * certificate or handshake failure counts too.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.start.TrayIconInfoParser;
import com.manageengine.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.manageengine.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class SDClientUtil {

    /**
     * Stays null until a constructor run reaches the end of its try block; getServerURL returns it
     * as it is.
     */
    private static String urlStr = null;
    private static String ipToBind = null;
    private static int webPort = -1;
    private static String requestScheme = "http";

    /**
     * Building an instance is what fills the static fields read by getServerURL and
     * getRequestScheme. Scheme (http when none is named) and bind address come from
     * TrayIconInfo.xml and the port from server.xml.
     */
    public SDClientUtil() {
        try {
            String trayIconFilePath = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"TrayIconInfo.xml";
            TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
            Properties sysProp = trayIconInfoParser.getSystemInfo();
            if( sysProp != null )
            {
                requestScheme = sysProp.getProperty("RequestScheme", "http");
                ipToBind =(String)sysProp.get("ipToBind");
            }
            String serverXmlPath = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"server.xml";
            webPort = SDInstallUtil.getWebServerPort(serverXmlPath);
            if(ipToBind == null)
            {
                ipToBind = "localhost";
            }
            urlStr = requestScheme+"://"+ipToBind+":"+webPort;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
    public static String getRequestScheme()
    {
        return requestScheme;
    }
    public static String getServerURL()
    {
        return urlStr;
    }
    public static void main(String[] args) {

        // Two arguments are required; a timeout that is not a whole number exits with status 1.
        if (args.length < 2) {
            System.out.println("Usage : java com.adventnet.servicedesk.server.utils.SDClientUtil <sample-bindings.xml path> <timeout in second> ");
            System.exit(1);
        }
        long timeout = 0L;
        try
        {
            timeout = Long.parseLong(args[1]);
        }
        catch(NumberFormatException ne)
        {
            System.out.println("Timeout should be in integer value");
            System.exit(1);
        }
        SDClientUtil statusChecker = new SDClientUtil();
        long startTime  = System.currentTimeMillis();
        // The timeout arrives in seconds, so 30 becomes 30000 ms and is compared with elapsed
        // wall-clock time. Each check may also block for up to the 20-second connection timeouts.
        timeout = timeout*1000;
        boolean status = statusChecker.isServerAlreadyRunning();
        System.out.println("isServerAlreadyRunning "+status +" while testing "+urlStr);
        while( !status ) {
            if( System.currentTimeMillis()-startTime < timeout)
            {
                try
                {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                status = statusChecker.isServerAlreadyRunning();
                System.out.println("isServerAlreadyRunning "+status +" while testing "+urlStr);
            }
            else
            {
                break;
            }
        }
        // Exit status 0 follows an attempt to launch the browser, even if the launch failed; -2
        // means the server never answered within the timeout.
        if( status )
        {
            try
            {
                String browserCommand ="rundll32 url.dll,FileProtocolHandler ";
                browserCommand = browserCommand+urlStr;
                Runtime.getRuntime().exec(browserCommand);
            }
            catch(Exception e)
            {System.out.println(e.getMessage());
            }
        }
        else
        {
            System.exit(-2);
        }
        System.exit(0);
    }
    /**
     * Path appended to urlStr for each status request.
     */
    private final String servlet = "/servlets/SDServerStatusServlet";
    public boolean isServerAlreadyRunning() {
        BufferedInputStream is = null;
        BufferedInputStream isHttps = null;
        HttpURLConnection connection = null;
        HttpsURLConnection httpsConnection = null;
        ByteArrayOutputStream bos = null;
        ByteArrayOutputStream bosHttps = null;
        boolean toReturn = false;

        try {
            // Any scheme other than exactly "http" or "https" skips both branches and returns
            // false.
            if(requestScheme.equals("http")){
                System.out.println(" requestScheme is http ");
                connection = openConnection(urlStr + servlet);
                if (connection != null) {
                    connection.setRequestMethod("GET");
                    is = new BufferedInputStream(connection.getInputStream());
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length = -1;
                    while (((length = is.read(buffer, 0, buffer.length)) != -1)) {
                        bos.write(buffer, 0, length);
                    }
                    byte[] result = bos.toByteArray();
                    if (result.length > 0) {
                        String resultString = new String(result);
                        // The bytes are decoded with the platform default charset and must equal
                        // the marker exactly, so trailing whitespace or a newline makes the check
                        // fail.
                        if (resultString.equals("ServiceDeskServerRunning")) {
                            toReturn = true;
                        }
                    }
                }
            }else if(requestScheme.equals("https")){
                System.out.println(" requestScheme is https ");
                try{
                    httpsConnection = openHttpsConnection(urlStr + servlet);
                    if (httpsConnection != null) {
                        httpsConnection.setRequestMethod("GET");
                        isHttps = new BufferedInputStream(httpsConnection.getInputStream());
                        bosHttps = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int length = -1;
                        while (((length = isHttps.read(buffer, 0, buffer.length)) != -1)) {
                            bosHttps.write(buffer, 0, length);
                        }
                        byte[] result = bosHttps.toByteArray();
                        if (result.length > 0) {
                            String resultString = new String(result);
                            if (resultString.equals("ServiceDeskServerRunning")) {
                                toReturn = true;
                            }
                        }
                    }
                }catch(Exception ex){
                    System.out.println("inside sdclientutil::::::::"+ex.getMessage());
                    int certificateIndex = ex.getMessage().indexOf("CertificateException");
                    int handshakeIndex = ex.getClass().toString().indexOf("javax.net.ssl.SSLHandshakeException");
                    if( (certificateIndex != -1) || (handshakeIndex != -1) || PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR,false,ex)) {
                        toReturn = true;
                    }
                    ex.printStackTrace();
                }
            }

        } catch (ConnectException ce) {
            ce.printStackTrace();
            return false;
        } catch (IOException ie) {
            currentCount++;
            if (canCheckAgain()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                toReturn = isServerAlreadyRunning();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Every resource is null-checked, so whichever branch ran has its stream and
            // connection closed here, and close errors are swallowed.
            try {
                if (is != null) {
                    is.close();
                }
                closeConnection(connection);
                if (bos != null) {
                    bos.close();
                }
                if (isHttps != null) {
                    isHttps.close();
                }
                closeHttpsConnection(httpsConnection);
                if (bosHttps != null) {
                    bosHttps.close();
                }
            } catch (Exception e) {
                //No logs
            }
        }

        return toReturn;
    }
    private HttpURLConnection openConnection(String urlStr) throws Exception {
        URL urlObj = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Both connecting and reading wait at most 20 seconds before throwing.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        // When AELoadbalancerUtil reports load balancing enabled, its token is sent in the
        // lb_token header; the https path sends no such header.
        if(AELoadbalancerUtil.getInstance().isEnabledFromFile()) {
            connection.setRequestProperty("lb_token", AELoadbalancerUtil.getInstance().getLoadbalancerToken());
        }
        return connection;
    }
    private HttpsURLConnection openHttpsConnection(String urlStr) throws Exception {
        URL urlObj = new URL(urlStr);
        HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        return connection;
    }

    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
    private void closeHttpsConnection(HttpsURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Retry limit for IOException in isServerAlreadyRunning; canCheckAgain compares it against
     * currentCount.
     */
    private static final int MAX_COUNT = 3;
    static int currentCount = 0;
    private boolean canCheckAgain() {
        return currentCount < MAX_COUNT;
    }
}
