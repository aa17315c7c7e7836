/*
 * Runs LocalVPNService against the descriptor in ShadowVpnBuilder.device and plays the hosts on
 * the tunnel's far side with hand-built IPv4 packets. Each test writes a packet with send and
 * reads the reply with recv, which parses it as a Packet and checks source, VIP destination,
 * length and both checksums before the test's own assertions. The ip, udp and tcp builders fill in
 * checksums with sum and pseudo. Setup saves the DataSave prefs and starts the service; teardown
 * sends ENDCALL and closes the descriptor.
 */
package com.example.VnProject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.VnProject.protocol.tcpip.Packet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.ShadowVpnBuilder;
import stubs.ShadowVpnBuilder.C;

/** LocalVPNService with the device's IP stack played on the TUN's other end. */
@RunWith(RobolectricTestRunner.class)
public class PacketRoutingTest {
    /**
     * DNS1 and DNS2 are loopback addresses, so local sockets bound to them can answer what the
     * tunnel sends to the DNS servers.
     */
    static final String VIP = "198.18.3.2", DNS1 = "127.0.0.53", DNS2 = "127.1.0.54"; // another /16 than DNS1
    LocalVPNService service;
    int device;

    @Before
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        // The prefs are committed before the service is built, so they are already stored when it
        // starts.
        app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit().putString("vip", VIP)
                .putString("domain", "vnet.example").putString("primary", DNS1).putString("secondary", DNS2).commit();
        new VnetClass().setContext(app);
        service = Robolectric.buildService(LocalVPNService.class, new Intent(app, LocalVPNService.class))
                .create().startCommand(0, 1).get();
        device = tun();
    }

    /** The device's end of the TUN that the service made last. */
    static int tun() {
        // Without a receive timeout a missing reply would block recv forever; with it the read
        // ends and the n > 0 assertion fails.
        C.INSTANCE.setsockopt(ShadowVpnBuilder.device, 1, 20, new long[] {10, 0}, 16); // SO_RCVTIMEO 10 s
        return ShadowVpnBuilder.device;
    }

    @After
    public void stop() {
        broadcast(LocalVPNService.ENDCALL);
        C.INSTANCE.close(device);
    }

    @Test
    public void udpToDnsServerAddress() throws Exception {
        // The echo socket binds to DNS2 on a free port, and its thread returns one datagram to its
        // sender, so the reply must come from DNS2 with the ports swapped.
        try (DatagramSocket echo = new DatagramSocket(new InetSocketAddress(DNS2, 0))) {
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                    echo.receive(p);
                    echo.send(p);
                } catch (IOException ignored) { }
            }).start();
            send(udp(DNS2, 40000, echo.getLocalPort(), "hello".getBytes()));
            Packet r = recv(DNS2);
            assertEquals(echo.getLocalPort(), r.udpHeader.sourcePort);
            assertEquals(40000, r.udpHeader.destinationPort);
            assertEquals("hello", new String(payload(r)));
        }
    }

    @Test
    public void tcpToDnsServerAddress() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName(DNS1))) {
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (IOException ignored) { }
            }).start();
            int port = echo.getLocalPort();
            // A SYN (0x02) with sequence 100; the SYN-ACK (0x12) must acknowledge 101.
            send(tcp(port, 100, 0, 0x02, ""));
            Packet sa = recv(DNS1);
            assertEquals(0x12, sa.tcpHeader.flags);
            assertEquals(101, sa.tcpHeader.acknowledgementNumber);
            long seq = sa.tcpHeader.sequenceNumber + 1;
            send(tcp(port, 101, seq, 0x10, ""));
            // Four data bytes at 101 are acknowledged with 105, and the echo returns as data
            // starting at the service's next sequence number.
            send(tcp(port, 101, seq, 0x18, "ping"));
            assertEquals(105, recv(DNS1).tcpHeader.acknowledgementNumber);
            Packet data = recv(DNS1);
            assertEquals(seq, data.tcpHeader.sequenceNumber);
            assertEquals("ping", new String(payload(data)));
            // FIN with ACK (0x11) at 105 uses one sequence number, so it is acknowledged with 106;
            // the service's own FIN follows at seq + 4, after the four echoed bytes.
            send(tcp(port, 105, seq + 4, 0x11, ""));
            assertEquals(106, recv(DNS1).tcpHeader.acknowledgementNumber);
            Packet fin = recv(DNS1);
            assertEquals(0x11, fin.tcpHeader.flags);
            assertEquals(seq + 4, fin.tcpHeader.sequenceNumber);
        }
    }

    @Test
    public void vnetNameAnsweredByEngine() throws Exception {
        send(udp(DNS1, 40002, 53, query("host.vnet.example")));
        Packet r = recv(DNS1);
        ByteBuffer dns = ByteBuffer.wrap(payload(r));
        assertEquals(40002, r.udpHeader.destinationPort);
        assertEquals(0x1234, dns.getShort(0));
        assertEquals(1, dns.getShort(6)); // ANCOUNT
        assertEquals(198, dns.get(dns.limit() - 4) & 0xFF); // in 198.18.0.0/15
        assertEquals(18, dns.get(dns.limit() - 3) & 0xFE);
    }

    @Test
    public void pingAnsweredByEngine() throws Exception {
        // Echo request (type 8, code 0), identifier 7, sequence 1 and four data bytes, with the
        // checksum left 0 for ip to fill.
        byte[] icmp = {8, 0, 0, 0, 0, 7, 0, 1, 'a', 'b', 'c', 'd'};
        send(ip("198.18.9.9", 1, icmp));
        byte[] r = payload(recv("198.18.9.9"));
        // Type 0 is echo reply; identifier, sequence and data must return unchanged, and the whole
        // message must sum to zero.
        assertEquals(0, r[0]);
        assertArrayEquals(Arrays.copyOfRange(icmp, 4, 12), Arrays.copyOfRange(r, 4, 12));
        assertEquals(0, sum(r, 0, r.length, 0));
    }

    @Test
    public void endcallEndsServiceTunnelAndSession() {
        AtomicBoolean stopped = new AtomicBoolean();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped.set(true);
            }
        }, new IntentFilter("VnProject.SocketStop"));
        broadcast(LocalVPNService.ENDCALL);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(stopped.get());
        assertEquals(0, C.INSTANCE.read(device, new byte[100], 100)); // the TUN is closed
    }

    @Test
    public void serviceStoppedWithoutEndcallClosesTunnel() {
        service.onDestroy(); // as Android does on stopService
        assertEquals(0, C.INSTANCE.read(device, new byte[100], 100));
    }

    @Test
    public void stopCallClosesTunnelAndPlayCallBuildsItAgain() throws Exception {
        broadcast(LocalVPNService.STOPCALL);
        assertEquals(0, C.INSTANCE.read(device, new byte[100], 100));
        // The closed descriptor is released before PLAYCALL so tun can pick up the one the service
        // builds next.
        C.INSTANCE.close(device);
        broadcast(LocalVPNService.PLAYCALL);
        device = tun();
        pingAnsweredByEngine();
    }

    // ---- the device's side ----

    void broadcast(String action) {
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(action));
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receivers
        // before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(byte[] packet) {
        assertEquals(packet.length, C.INSTANCE.write(device, packet, packet.length));
    }

    /** The next packet on the TUN, from -> VIP, checksums right. */
    Packet recv(String from) throws Exception {
        byte[] b = new byte[16384];
        int n = (int) C.INSTANCE.read(device, b, b.length);
        assertTrue("no packet", n > 0);
        Packet p = new Packet(ByteBuffer.wrap(b, 0, n));
        assertEquals(from, p.ip4Header.sourceAddress.getHostAddress());
        assertEquals(VIP, p.ip4Header.destinationAddress.getHostAddress());
        assertEquals(n, p.ip4Header.totalLength);
        // A valid checksum makes the recomputed sum 0 over the 20-byte header, and over the UDP or
        // TCP segment once the pseudo-header's sum is the start value.
        assertEquals(0, sum(b, 0, 20, 0));
        if (p.isUDP() || p.isTCP()) assertEquals(0, sum(b, 20, n - 20, pseudo(b, n - 20)));
        return p;
    }

    /** A DNS query with ID 0x1234 for the A record of name. */
    static byte[] query(String name) {
        // 0x12340100 is ID 0x1234 with flags 0x0100; 0x10000 makes QDCOUNT 1 and ANCOUNT 0, and
        // the last int zeroes NSCOUNT and ARCOUNT.
        ByteBuffer q = ByteBuffer.allocate(300).putInt(0x12340100).putInt(0x10000).putInt(0); // ID, RD, 1 question
        // Each label is written as its length and then its bytes, so host.vnet.example becomes 4
        // host 4 vnet 7 example, closed by a zero byte.
        for (String l : name.split("\\.")) q.put((byte) l.length()).put(l.getBytes());
        q.put((byte) 0).putInt(0x10001); // A, IN
        return Arrays.copyOf(q.array(), q.position());
    }

    static byte[] payload(Packet p) {
        // Bytes from the backing buffer's position to its limit; the tests read these as the UDP
        // or TCP data, and as the whole ICMP message.
        return Arrays.copyOfRange(p.backingBuffer.array(), p.backingBuffer.position(), p.backingBuffer.limit());
    }

    static byte[] ip(String dst, int proto, byte[] l4) throws Exception {
        byte[] b = ByteBuffer.allocate(20 + l4.length).put((byte) 0x45).put((byte) 0).putShort((short) (20 + l4.length))
                .putInt(0).put((byte) 64).put((byte) proto).putShort((short) 0)
                .put(InetAddress.getByName(VIP).getAddress()).put(InetAddress.getByName(dst).getAddress()).put(l4).array();
        // Every checksum field is still zero while being summed: the IP one at offset 10, and the
        // layer-4 one at 20 plus 6 for UDP, 16 for TCP or 2 for ICMP, which has no pseudo-header.
        ByteBuffer.wrap(b).putShort(10, (short) sum(b, 0, 20, 0))
                .putShort(proto == 17 ? 26 : proto == 6 ? 36 : 22, (short) sum(b, 20, l4.length, proto == 1 ? 0 : pseudo(b, l4.length)));
        return b;
    }

    static byte[] udp(String dst, int sport, int dport, byte[] data) throws Exception {
        return ip(dst, 17, ByteBuffer.allocate(8 + data.length).putShort((short) sport).putShort((short) dport)
                .putShort((short) (8 + data.length)).putShort((short) 0).put(data).array());
    }

    static byte[] tcp(int dport, long seq, long ack, int flags, String data) throws Exception {
        // Always from port 40001 to DNS1; 0x5000 sets a 20-byte header, the flags fill the low
        // bits, the window is 65535, and the zero int covers checksum and urgent pointer.
        return ip(DNS1, 6, ByteBuffer.allocate(20 + data.length()).putShort((short) 40001).putShort((short) dport)
                .putInt((int) seq).putInt((int) ack).putShort((short) (0x5000 | flags)).putShort((short) 65535).putInt(0)
                .put(data.getBytes()).array());
    }

    /** The pseudo-header's sum (addresses, protocol, length). */
    static long pseudo(byte[] b, int l4Length) {
        // sum returns the complement of the folded total, so 0xFFFF minus it gives the total
        // itself; here that is both addresses from offset 12 plus protocol and length, ready to
        // start the segment's sum.
        return 0xFFFF - sum(b, 12, 8, (b[9] & 0xFF) + l4Length);
    }

    /** The Internet checksum of len bytes, starting from the sum s. */
    static int sum(byte[] b, int off, int len, long s) {
        // Adds big-endian 16-bit words, padding an odd last byte with zero, then folds the carries
        // and complements: bytes 12 34 56 give 0x1234 + 0x5600 = 0x6834 and return 0x97CB.
        for (int i = 0; i < len; i += 2) s += (b[off + i] & 0xFF) << 8 | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        while ((s >> 16) != 0) s = (s & 0xFFFF) + (s >> 16);
        return (int) (~s & 0xFFFF);
    }
}
