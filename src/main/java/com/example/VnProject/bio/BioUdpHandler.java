/*
 * Relays the device's UDP packets over outgoing DatagramChannels, one per source-and-destination
 * address and port pair. Each channel is protected so it bypasses the VPN. One thread polls the
 * packet queue, sends what it gets, closes flows idle for ten seconds, then reads every ready
 * channel. Each datagram it reads becomes an IPv4/UDP reply built from that flow's first packet
 * and is offered to the device-bound queue. The two maps are used only from that thread.
 */
package com.example.VnProject.bio;

import android.net.VpnService;
import android.util.Log;

import com.example.VnProject.VnetClass;
import com.example.VnProject.protocol.tcpip.Packet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 端末からのUDPを保護したソケットで送り、返信をIPv4/UDPパケットにして端末へ返す
 */
public class BioUdpHandler implements Runnable {
    private static final String TAG = BioUdpHandler.class.getSimpleName();
    // この間やりとりのない流れのチャネルは閉じる
    private static final long IDLE_NANOS = TimeUnit.SECONDS.toNanos(10);

    private final BlockingQueue<Packet> queue;
    private final BlockingQueue<ByteBuffer> networkToDevice;
    private final VpnService vpnService;
    // "送信元:ポート-宛先:ポート" ごとのチャネル
    private final Map<String, DatagramChannel> channels = new HashMap<>();
    /**
     * Holds the last send or receive time per flow key, in nanoTime units. Every key in channels
     * must also be here, or the unboxing in closeIdle would throw.
     */
    private final Map<String, Long> lastUsed = new HashMap<>();

    public BioUdpHandler(BlockingQueue<Packet> queue, BlockingQueue<ByteBuffer> networkToDevice, VpnService vpnService) {
        this.queue = queue;
        this.networkToDevice = networkToDevice;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        // Sized so that a received payload plus the 20-byte IPv4 and 8-byte UDP headers fits in
        // one BUFFER_SIZE reply.
        ByteBuffer buf = ByteBuffer.allocate(VnetClass.BUFFER_SIZE - Packet.IP4_HEADER_SIZE - Packet.UDP_HEADER_SIZE);
        try (Selector selector = Selector.open()) {
            while (!Thread.currentThread().isInterrupted()) {
                // The short timed poll is the loop's only wait, because selectNow never blocks.
                // The loop keeps reading replies even when the device sends nothing.
                Packet packet = queue.poll(10, TimeUnit.MILLISECONDS);
                if (packet != null) send(selector, packet);
                closeIdle();
                if (selector.selectNow() == 0) continue;
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    it.remove();
                    DatagramChannel channel = (DatagramChannel) key.channel();
                    Packet ref = (Packet) key.attachment();
                    try {
                        buf.clear();
                        int n = channel.read(buf);
                        // The attached packet supplies the swapped addresses and ports for the
                        // reply. offer never blocks and drops the reply if a bounded queue is
                        // full.
                        if (n >= 0) networkToDevice.offer(ref.buildUDPReply(buf.array(), 0, n));
                        // Received data also counts as use, so a flow where only the remote side
                        // talks stays open.
                        lastUsed.put(key(ref), System.nanoTime());
                    } catch (IOException e) {
                        // 宛先ポートが閉じている等
                        Log.w(TAG, "read: " + e);
                        close(key(ref), channel);
                    }
                }
            }
        } catch (InterruptedException e) {
            // shutdownNow
        } catch (IOException e) {
            Log.e(TAG, "selector", e);
        } finally {
            // Closing a channel also cancels its selector key. The selector itself is closed by
            // try-with-resources.
            for (DatagramChannel c : channels.values()) {
                try { c.close(); } catch (IOException ignored) { }
            }
            channels.clear();
        }
    }

    private void send(Selector selector, Packet packet) {
        String key = key(packet);
        DatagramChannel channel = channels.get(key);
        lastUsed.put(key, System.nanoTime());
        try {
            if (channel == null) {
                channel = DatagramChannel.open();
                channels.put(key, channel);
                // protect runs before connect, so this socket's traffic leaves through the real
                // network instead of looping back into the VPN.
                vpnService.protect(channel.socket());
                channel.connect(new InetSocketAddress(packet.ip4Header.destinationAddress, packet.udpHeader.destinationPort));
                channel.configureBlocking(false);
                // 最初のパケットを返信の雛形にする
                channel.register(selector, SelectionKey.OP_READ, packet);
            }
            // backingBuffer's position sits at the UDP payload and its limit at the packet end, so
            // only the payload is sent.
            channel.write(packet.backingBuffer);
        } catch (IOException e) {
            Log.w(TAG, "send: " + e);
            close(key, channel);
        }
    }

    private void closeIdle() {
        long now = System.nanoTime();
        // Iterates over a copy because close removes entries from channels.
        for (String key : new ArrayList<>(channels.keySet())) {
            if (now - lastUsed.get(key) > IDLE_NANOS) close(key, channels.get(key));
        }
    }

    private void close(String key, DatagramChannel channel) {
        channels.remove(key);
        lastUsed.remove(key);
        try {
            if (channel != null) channel.close();
        } catch (IOException ignored) { }
    }

    private static String key(Packet p) {
        return p.ip4Header.sourceAddress.getHostAddress() + ":" + p.udpHeader.sourcePort + "-"
                + p.ip4Header.destinationAddress.getHostAddress() + ":" + p.udpHeader.destinationPort;
    }
}
