package com.daldanix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldanix.PlayerActivity;
import com.daldanix.stubs.NtpServer;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClientTest {

    @Test
    public void givesTheServersTimeCorrectedForTheRoundTrip() throws Exception {
        NtpServer ntp = new NtpServer(86400000L, 123);
        ntp.start();
        try {
            SntpClient client = new SntpClient();
            assertTrue(client.requestTime(PlayerActivity.ntpURL, 2000));
            assertEquals(System.currentTimeMillis() + 86400000L, client.getNtpTime(), 1000);
        } finally {
            ntp.close();
        }
    }

    @Test
    public void refusesAnAnswerThatIsNotAServers() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            Thread echoer = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    echo.receive(request);
                    echo.send(request); // back to the sender, still in client mode
                } catch (Exception ignored) {
                }
            });
            echoer.start();
            assertFalse(new SntpClient().requestTime(PlayerActivity.ntpURL, 2000));
            echoer.join();
        }
    }
}
