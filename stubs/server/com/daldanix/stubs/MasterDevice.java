/*
 * Stand-in for a master device on the LAN (UDP): started with the master's account code, it
 * answers a slave's request for that same account, hash512(prefsName) + "S" + hash512(account)
 * + "A", with hash512(prefsName) + "M" + its own hash + "A", sent to the asking address on the
 * port where slaves listen (56789). It ignores any other message.
 *
 * Run: MasterDevice account [port]   (default port 56789)
 */
package com.daldanix.stubs;

import com.daldanix.PlayerActivity;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class MasterDevice extends Thread {
    public static final int SLAVE_PORT = 56789;
    /** This master's hash, which slaves sign in with. */
    public final String hash = hash512(UUID.randomUUID().toString());
    private final String request;
    private final DatagramSocket socket;

    public MasterDevice(String account, int port) throws IOException {
        request = hash512(PlayerActivity.prefsName) + "S" + hash512(account) + "A";
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[15000];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                if (message.equals(request)) {
                    byte[] answer = (hash512(PlayerActivity.prefsName) + "M" + hash + "A").getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), SLAVE_PORT));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() {
        socket.close();
    }

    public static String hash512(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0128x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : SLAVE_PORT;
        MasterDevice master = new MasterDevice(args[0], port);
        master.start();
        System.out.println("[master] listening on UDP port " + port + " for account " + args[0]);
        master.join();
    }
}
