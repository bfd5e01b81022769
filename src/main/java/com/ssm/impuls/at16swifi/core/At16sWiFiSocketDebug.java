/*
 * Runs one diagnostic exchange with the device over TCP on a fresh background thread. The thread
 * connects to the address and port from the parent's settings and sends the line "s" with CRLF. It
 * then closes its sending side and gathers everything the device returns until the device ends the
 * stream, reporting both sides through the parent's text log. Whether the exchange ends normally
 * or with an I/O error, socket_close tears the connection down and logs it as closed. Each call
 * starts another thread on the same socket and stream fields.
 */
package com.ssm.impuls.at16swifi.core;

import com.ssm.impuls.at16swifi.main.MainWiFi;
import com.ssm.impuls.at16swifi.tool.TimeTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class At16sWiFiSocketDebug {
    MainWiFi parent;
    Socket socket;
    OutputStream outStream;
    InputStream inStream;


    public At16sWiFiSocketDebug(MainWiFi parent) {
        this.parent = parent;
    }

    /**
     * Returns at once; all network work, including the blocking connect, happens on the new
     * thread.
     */
    public void debug() {
        // дожидаемся подключения к устройству
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("ssm: At16sWiFiSocketDebug: th_socket_comm: try connect to " +
                            parent.getSettings().getIPServer() + ":" + parent.getSettings().getIPPort());
                    System.out.flush();
                    parent.add_text(TimeTool.getTimeShort() + ": ", "try connect " +
                            parent.getSettings().getIPServer() + ":" + parent.getSettings().getIPPort());

                    // Blocks until connected or throws. A refused or unreachable host lands in the
                    // catch below, which prints a stack trace and notes the socket closed.
                    socket = new Socket(parent.getSettings().getIPServer(), parent.getSettings().getIPPort());
                    // Any read that waits longer than 10000 ms throws SocketTimeoutException. That
                    // ends the exchange through the catch, which closes the socket too.
                    socket.setSoTimeout(10000);

                    parent.add_text(TimeTool.getTimeShort() + ": socket is opened", "");

                    if (socket != null) {
                        // Получаем выходной поток
                        outStream = socket.getOutputStream();

                        // Получаем входной поток
                        inStream = socket.getInputStream();

                        System.out.println("ssm: At16sWiFiSocketDebug: th_socket_comm: connect to " +
                                parent.getSettings().getIPServer() + ":" + parent.getSettings().getIPPort() + " - succ");
                        System.out.flush();
                    } else {
                        System.out.println("ssm: At16sWiFiSocketDebug: th_socket_comm: connect to " +
                                parent.getSettings().getIPServer() + ":" + parent.getSettings().getIPPort() + " - error");
                        System.out.flush();
                    }


                    if (outStream != null && inStream != null) {
                        String s = "s\r\n";

                        System.out.println("ssm: At16sWiFiSocketDebug: th_socket_comm: " + s + " -> ath");
                        System.out.flush();

                        // посылаем в ath через сокет
                        outStream.write(s.getBytes());
                        outStream.flush();
                        // Half-closing the output tells the device the request is complete, while
                        // the input stays open for its reply.
                        socket.shutdownOutput();

                        parent.add_text(TimeTool.getTimeShort() + ": send to device:", s);

                        // bytes starts at 0 so the loop runs at least once. It ends only when read
                        // returns -1 at end of stream, or when a timeout or other I/O error jumps
                        // to the catch.
                        int bytes = 0;
                        // Each read takes at most 2048 bytes; longer replies arrive over several
                        // passes and are joined in sb.
                        int mtu = 2048;
                        byte[] buf = new byte[mtu];

                        StringBuilder sb = new StringBuilder();
                        while(bytes != -1) {
                            // читаем ответ от ath
                            System.out.println("ssm: At16sWiFiSocketDebug: th_socket_comm: try read buf");
                            System.out.flush();

                            bytes = inStream.read(buf, 0, buf.length);
                            if (bytes != -1) {
                                // Only the bytes actually read are decoded, using the platform's
                                // default charset.
                                String ss = new String(buf, 0, bytes);
                                sb.append(ss);

                                System.out.println("ssm: At16sWiFiSocketDebug: th_socket_comm: in.read from ath " + sb.toString());
                                System.out.flush();
                            }
                        }
                        parent.add_text(TimeTool.getTimeShort() + ": read from device:", sb.toString());

                        System.out.println("ssm: At16sWiFiSocketDebug: th_socket_comm: total data from ath: " + sb.toString());
                        System.out.flush();

                        socket_close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    socket_close();
                }
            }
        }).start();
    }

    private void socket_close() {
        // Each shutdown and close step has its own try, so a failure in one, for example on a
        // socket the peer already shut down, doesn't stop the rest; such errors are ignored.
        if (socket != null) {
            try {
                if (!socket.isInputShutdown()) {
                    socket.shutdownInput();
                }
            } catch (Exception e) {
            }
            try {
                if (!socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
            } catch (Exception e) {
            }
            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (Exception e) {
            }
            socket = null;
                System.out.println("ssm: At16sWiFiSocketDebug: socket_close(): closed and null");
                System.out.flush();
        }

        // Logged even when socket was already null, such as when the connect itself threw before
        // the field was set.
        parent.add_text(TimeTool.getTimeShort() + ": socket is closed", "");
    }


}
