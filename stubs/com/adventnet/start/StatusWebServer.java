// Stand-in for the help desk's web server, which is not part of this project: it answers a GET of
// the status servlet that SDClientUtil polls, and anything else with 404.
package com.adventnet.start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StatusWebServer {

    /**
     * Usage: java com.adventnet.start.StatusWebServer &lt;port&gt;. Serves until it is stopped.
     */
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String requestLine = in.readLine();
                    for (String header = requestLine; header != null && !header.isEmpty(); header = in.readLine()) {
                        // the request headers are read and not needed
                    }
                    boolean isStatus = requestLine != null && requestLine.startsWith("GET /servlets/SDServerStatusServlet ");
                    String body = isStatus ? "ServiceDeskServerRunning" : "Not Found";
                    String response = (isStatus ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: text/plain"
                            + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
                    // One write, as a servlet container sends a short buffered response.
                    OutputStream out = socket.getOutputStream();
                    out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
