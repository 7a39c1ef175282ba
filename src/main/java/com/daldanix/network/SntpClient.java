/*
 * Sends one SNTP request over UDP and works out the server's current time, in Unix milliseconds,
 * from the reply's receive and transmit timestamps. requestTime fills a 48-byte packet, stamps it
 * with the local clock and sends it. It then waits up to the timeout for the reply in the same
 * buffer, checks the reply and stores the result for getNtpTime. The private helpers convert
 * between Java milliseconds and NTP's seconds-and-fraction stamps counted from 1900.
 */
package com.daldanix.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time (RFC 4330, SNTP over UDP port 123).
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1 January 1900, where NTP counts from, to 1 January 1970.
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Stays 0 until a request succeeds; a failed request leaves the last good value in place.
     */
    private long ntpTime;

    /**
     * Returns whether host gave a valid answer within timeoutMs; getNtpTime then gives its time.
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // Packs leap indicator 0, version 3 in bits 3 to 5 and mode 3 in bits 0 to 2: 3 | 24 =
            // 27.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            // Reading back the stamp just written gives the value the server must echo as its
            // originate time, rounded the same way, so the equality test below is exact.
            long sentTimeStamp = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));

            // The reply overwrites the request buffer.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // Refuses short replies, any mode but server, stratum 0 or above 15, an empty transmit
            // stamp, and a reply whose originate stamp does not echo this request.
            if (response.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER
                    || stratum == 0 || stratum > 15 || transmitTime == 0 || originateTime != sentTimeStamp) {
                return false;
            }
            // The server's clock less this one's, with the network delay halved out.
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            // Example: sent at 1000, received by the server at 1510, sent back at 1520, reply here
            // at 1030; the offset is (510 + 490) / 2 = 500, so ntpTime = 1530.
            ntpTime = responseTime + clockOffset;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The server's time, in milliseconds since 1970, as of the answer. */
    public long getNtpTime() {
        return ntpTime;
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // An all-zero stamp means unset and maps to 0, not to a time before 1970.
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction counts 2^-32 seconds; times 1000 and shifted right 32 gives milliseconds,
        // so 0x80000000 becomes 500.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + ((fraction * 1000L) >>> 32);
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        // The milliseconds are scaled to 2^32 per second: 500 ms gives 0x80000000.
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Big-endian: byte i takes bits 31-24, 23-16, 15-8, then 7-0, and the cast keeps only
            // the low 8 bits of each shift.
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
