/*
 * Stand-in for the ATmega16 Wi-Fi board (a device, not rebuilt here). It listens on a port of this
 * machine (loopback) and serves one connection after another, as the app's core expects:
 * - each 36-character command line is echoed back with "\r\n" in one write;
 * - the debug request "s" is answered with what the board has received so far, then the board
 *   closes the connection.
 * It prints each line it receives and each it sends.
 * Run: java stubs/board/At16sWiFiBoard.java PORT
 */
package board;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class At16sWiFiBoard implements Runnable {
    final ServerSocket server;
    /** Every command line received so far, oldest first. */
    final List<String> received = new ArrayList<>();

    public At16sWiFiBoard(ServerSocket server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("board: listening on " + server.getLocalSocketAddress());
        new At16sWiFiBoard(server).run();
    }

    /** Serves connections one after another until the server socket is closed. */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                System.out.println("board: connected " + socket.getRemoteSocketAddress());
                serve(socket);
                System.out.println("board: connection closed");
            } catch (IOException e) {
                System.out.println("board: " + e);
            }
        }
    }

    void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = socket.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("board: <- " + line);
            if (line.equals("s")) {
                send(out, status());
                return;
            }
            if (line.length() == 36) {
                synchronized (received) {
                    received.add(line);
                }
                send(out, line + "\r\n");
            }
        }
    }

    String status() {
        synchronized (received) {
            String s = "received " + received.size() + " commands";
            if (!received.isEmpty()) {
                s += ", last " + received.get(received.size() - 1);
            }
            return s + "\r\n";
        }
    }

    protected void send(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        System.out.println("board: -> " + s.trim());
    }

    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
