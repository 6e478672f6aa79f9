/*
 * Sends each log line as one compressed UDP datagram to a configured host and port. A single
 * shared instance holds the sender name, host and port. initialize() sets them only while no
 * instance exists. If getInstance() runs first, it creates an instance with built-in defaults, and
 * later initialize() calls have no effect. Every send() starts a new thread, so callers don't
 * block on the network, and failures only reach the Android log.
 */
package org.velrolia.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.zip.Deflater;

/**
 * Logger that sends log messages over the UDP connection.
 */
public class UDPLogger {

    private static UDPLogger INSTANCE;
    private String instance = "UDPLogger";
    private String host = "udplogger.example";
    private int port= 2009;

    private UDPLogger() {
        // blocked
    }

    private UDPLogger(String instance, String host, int port) {
        this.instance = instance;
        this.host = host;
        this.port = port;
    }

    public static void initialize(String instance, String host, int port) {
        if (INSTANCE != null) {
            return;
        }
        INSTANCE = new UDPLogger(instance, host, port);
    }

    public static UDPLogger getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UDPLogger();
            Log.d("UDPLogger", "UDP logger not initialized! Use initialize() before using this!");
        }
        return INSTANCE;
    }

    public static void log(String message) {
        log(message, null);
    }

    public static void log(String message, Throwable t) {
        getInstance().send(message, t);
    }

    public void send(final String message, final Throwable t) {
        Thread senderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    // Example: instance "UDPLogger" and message "ERROR:T:x" give
                    // "UDPLogger::ERROR:T:x", with "::" and the stack trace appended only when t
                    // is non-null.
                    String tosend = instance + "::" + message +
                            (t != null ? ("::" + getStackTrace(t)) : "");

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    byte[] buf = tosend.getBytes("UTF-8");
                    buf = compress(buf);
                    // The datagram holds the compressed size as a 4-byte big-endian int, followed
                    // by the deflated UTF-8 bytes.
                    dos.writeInt(buf.length);  // write length of the message
                    dos.write(buf);
                    buf = baos.toByteArray();

                    // Name lookup runs on the sender thread, so a resolution failure is caught and
                    // logged like any send failure.
                    InetAddress address = InetAddress.getByName(host);
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
                    socket.send(packet);
                } catch (Throwable t) {
                    Log.d("UDPLogger", "Error sending UDP log message", t);
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Throwable e) {
                            // Ignore
                        }
                    }
                }
            }
        });
        senderThread.start();
    }

    public static byte[] compress(byte[] data) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(data);

        // The input length is only the initial capacity; the stream grows if the compressed output
        // is larger.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

        deflater.finish();
        byte[] buffer = new byte[1024];
        // Because finish() was called first, deflate() drains all remaining output; the loop
        // copies the complete zlib stream 1024 bytes at a time until finished() is true.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer); // number of compressed bytes written to buffer
            outputStream.write(buffer, 0, count);
        }
        // end() releases the deflater's native memory at once, instead of waiting for garbage
        // collection.
        deflater.end();
        outputStream.close();
        return outputStream.toByteArray();
    }


    private String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
}
