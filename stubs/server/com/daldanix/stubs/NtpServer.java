/*
 * Stand-in for the provider's NTP server: answers SNTP requests on 127.0.0.1 with this machine's
 * clock plus a fixed offset, so that the device clock can be made to look wrong.
 *
 * Run: NtpServer [offset-ms [port]]   (default: offset 0, port 123)
 */
package com.daldanix.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpServer extends Thread {
    private static final long OFFSET_1900_TO_1970 = 2208988800L;
    private final DatagramSocket socket;
    private final long offsetMs;

    public NtpServer(long offsetMs, int port) throws IOException {
        this.offsetMs = offsetMs;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMs;
                byte[] answer = new byte[48];
                answer[0] = (byte) ((buffer[0] & 0x38) | 4); // the client's version, server mode
                answer[1] = 1; // stratum: a primary reference
                answer[2] = buffer[2];
                answer[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(), 0, answer, 12, 4);
                writeTimeStamp(answer, 16, received);
                System.arraycopy(buffer, 40, answer, 24, 8); // originate: the client's transmit time
                writeTimeStamp(answer, 32, received);
                writeTimeStamp(answer, 40, System.currentTimeMillis() + offsetMs);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Closes the port once the serving thread, which holds it while it waits, has ended. */
    public void close() {
        socket.close();
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        long offset = args.length > 0 ? Long.parseLong(args[0]) : 0;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 123;
        NtpServer server = new NtpServer(offset, port);
        server.start();
        System.out.println("[ntp] listening on 127.0.0.1:" + port + ", offset " + offset + " ms");
        server.join();
    }
}
