/*
 * Terminates the device's TCP connections in the app and carries their byte streams over protected
 * non-blocking SocketChannels. Everything runs on one thread that polls the device queue, then
 * services ready channels. Each connection is a Tcb keyed by address and port pair. A device SYN
 * creates it and starts a connect, and the SYN-ACK goes to the device only once that connect
 * completes. Device data is written to the socket, and socket data returns as ACK/PSH segments
 * limited by the device's window and MSS.
 */
package com.example.VnProject.bio;

import android.net.VpnService;
import android.util.Log;

import com.example.VnProject.protocol.tcpip.Packet;
import com.example.VnProject.protocol.tcpip.Packet.TCPHeader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 端末のTCPを1スレッドのSelectorで中継する。端末側のTCPはここで終端し、
 * 保護したSocketChannelとの間でデータを受け渡す
 */
public class NioSingleThreadTcpHandler implements Runnable {
    private static final String TAG = NioSingleThreadTcpHandler.class.getSimpleName();
    /**
     * Sequence numbers are unsigned 32-bit values held in longs. Masking after each addition wraps
     * them, e.g. 0xFFFFFFFF + 2 becomes 1.
     */
    private static final long MASK = 0xFFFFFFFFL;

    private final BlockingQueue<Packet> queue;
    private final BlockingQueue<ByteBuffer> networkToDevice;
    private final VpnService vpnService;
    private final Map<String, Tcb> tcbs = new HashMap<>();
    private final Random random = new Random();
    /**
     * Shared by all connections, because each reply copies the bytes out before the next read. Its
     * length also caps the MSS.
     */
    private final byte[] readBuf = new byte[1460];
    private Selector selector;

    // 1接続の状態
    private static class Tcb {
        String key;
        Packet ref;           // 端末のSYN（返信の雛形）
        SocketChannel channel;
        long mySeq;           // 端末へ次に送る番号
        long myAcked;         // 端末が確認した番号
        long devSeq;          // 端末から次に受ける番号
        int window;           // 端末の受信窓
        int mss;
        ByteBuffer pending;   // ソケットへ書き切れなかったデータ
        boolean connected, devFin, sockFin;
    }

    public NioSingleThreadTcpHandler(BlockingQueue<Packet> queue, BlockingQueue<ByteBuffer> networkToDevice, VpnService vpnService) {
        this.queue = queue;
        this.networkToDevice = networkToDevice;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        try {
            selector = Selector.open();
            while (!Thread.currentThread().isInterrupted()) {
                Packet packet = queue.poll(10, TimeUnit.MILLISECONDS);
                if (packet != null) fromDevice(packet);
                if (selector.selectNow() == 0) continue;
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    it.remove();
                    Tcb tcb = (Tcb) key.attachment();
                    try {
                        // isConnectable and the other checks throw CancelledKeyException on a
                        // cancelled key, hence the isValid guards.
                        if (key.isValid() && key.isConnectable()) connected(tcb);
                        if (key.isValid() && key.isWritable()) writePending(tcb);
                        if (key.isValid() && key.isReadable()) fromSocket(tcb);
                    } catch (IOException e) {
                        // 拒否・切断は RST
                        Log.w(TAG, tcb.key + ": " + e);
                        reset(tcb);
                    }
                }
            }
        } catch (InterruptedException e) {
            // shutdownNow
        } catch (IOException e) {
            Log.e(TAG, "selector", e);
        } finally {
            for (Tcb tcb : new ArrayList<>(tcbs.values())) close(tcb);
            try {
                if (selector != null) selector.close();
            } catch (IOException ignored) { }
        }
    }

    private void fromDevice(Packet p) {
        TCPHeader h = p.tcpHeader;
        String key = p.ip4Header.sourceAddress.getHostAddress() + ":" + h.sourcePort + "-"
                + p.ip4Header.destinationAddress.getHostAddress() + ":" + h.destinationPort;
        Tcb tcb = tcbs.get(key);
        int len = p.payloadSize();
        if ((h.flags & TCPHeader.RST) != 0) {
            if (tcb != null) close(tcb);
            return;
        }
        if ((h.flags & TCPHeader.SYN) != 0 && (h.flags & TCPHeader.ACK) == 0) {
            if (tcb == null) open(key, p);
            return; // 再送のSYNは無視
        }
        if (tcb == null) {
            // 接続の無いデータ/FINには RST（最後のACKは無視）
            if (len > 0 || (h.flags & TCPHeader.FIN) != 0) {
                // The RST uses the device's ack as its seq and acknowledges the segment's data.
                // For example, seq 1000 with 50 bytes gets ack 1050.
                send(p, TCPHeader.RST | TCPHeader.ACK, h.acknowledgementNumber, h.sequenceNumber + len, null, 0);
            }
            return;
        }
        if (!tcb.connected) return; // SYN-ACK前に来たものは捨てる
        try {
            if ((h.flags & TCPHeader.ACK) != 0) {
                long ack = h.acknowledgementNumber;
                // Takes the ack only if it lies between myAcked and mySeq in wrapped order. With
                // myAcked 100 and mySeq 300, ack 250 gives 150 <= 200 and is taken. A stale ack of
                // 50 gives a huge unsigned difference and is ignored.
                if (((ack - tcb.myAcked) & MASK) <= ((tcb.mySeq - tcb.myAcked) & MASK)) tcb.myAcked = ack;
                // The window is updated on every ACK segment, even one whose ack number was just
                // rejected.
                tcb.window = h.window;
            }
            if (h.sequenceNumber != tcb.devSeq) {
                // 順番違い・再送は今の番号でACKし直す
                if (len > 0 || (h.flags & TCPHeader.FIN) != 0) ack(tcb);
            } else {
                if (len > 0) {
                    // Writes the payload from backingBuffer's position, which Packet placed after
                    // the TCP header and options.
                    write(tcb, p.backingBuffer);
                    tcb.devSeq = (tcb.devSeq + len) & MASK;
                }
                if ((h.flags & TCPHeader.FIN) != 0) {
                    tcb.devSeq = (tcb.devSeq + 1) & MASK;
                    tcb.devFin = true;
                    // Half-closes the socket only if nothing is pending. Otherwise writePending
                    // does it once the backlog drains.
                    if (tcb.pending == null) tcb.channel.socket().shutdownOutput();
                }
                if (len > 0 || tcb.devFin) ack(tcb);
                if (tcb.devFin && tcb.sockFin) {
                    close(tcb);
                    return;
                }
            }
            interest(tcb);
        } catch (IOException e) {
            Log.w(TAG, key + ": " + e);
            reset(tcb);
        }
    }

    private void open(String key, Packet syn) {
        Tcb tcb = new Tcb();
        tcb.key = key;
        tcb.ref = syn;
        // The SYN uses one sequence number, so the device's first data byte is its initial number
        // plus 1.
        tcb.devSeq = (syn.tcpHeader.sequenceNumber + 1) & MASK;
        // Masking turns a negative int into its unsigned value, e.g. -1 becomes 0xFFFFFFFF.
        tcb.mySeq = random.nextInt() & MASK;
        tcb.myAcked = tcb.mySeq;
        tcb.window = syn.tcpHeader.window;
        // Uses the device's MSS option capped at 1460, or 536 when the SYN has none.
        tcb.mss = syn.tcpHeader.mss > 0 ? Math.min(syn.tcpHeader.mss, readBuf.length) : 536;
        // Stored before connecting. On failure, reset sends the device an RST and close removes
        // the entry again.
        tcbs.put(key, tcb);
        try {
            tcb.channel = SocketChannel.open();
            vpnService.protect(tcb.channel.socket());
            tcb.channel.configureBlocking(false);
            boolean done = tcb.channel.connect(new InetSocketAddress(syn.ip4Header.destinationAddress, syn.tcpHeader.destinationPort));
            // Registers even when the connect finished at once, because interest looks up this
            // key.
            tcb.channel.register(selector, SelectionKey.OP_CONNECT, tcb);
            if (done) connected(tcb);
        } catch (IOException e) {
            Log.w(TAG, key + ": " + e);
            reset(tcb);
        }
    }

    // 接続できたら SYN-ACK
    private void connected(Tcb tcb) throws IOException {
        // finishConnect returns false while the connect is still pending. A refused connect throws
        // here, and the caller turns that into a reset.
        if (!tcb.channel.finishConnect()) return;
        tcb.connected = true;
        send(tcb.ref, TCPHeader.SYN | TCPHeader.ACK, tcb.mySeq, tcb.devSeq, null, 0);
        // The SYN-ACK uses one number. myAcked moves with it so the window math starts with
        // nothing unacknowledged.
        tcb.mySeq = (tcb.mySeq + 1) & MASK;
        tcb.myAcked = tcb.mySeq;
        interest(tcb);
    }

    private void write(Tcb tcb, ByteBuffer data) throws IOException {
        if (tcb.pending == null) {
            // A non-blocking write may take only part of the buffer, leaving the rest in data.
            tcb.channel.write(data);
            if (data.hasRemaining()) {
                tcb.pending = ByteBuffer.allocate(data.remaining());
                tcb.pending.put(data).flip();
            }
        } else {
            // While a backlog exists, new data is appended instead of written, which keeps byte
            // order. For example, 300 pending plus 200 new bytes become one 500-byte buffer.
            ByteBuffer b = ByteBuffer.allocate(tcb.pending.remaining() + data.remaining());
            b.put(tcb.pending).put(data).flip();
            tcb.pending = b;
        }
    }

    private void writePending(Tcb tcb) throws IOException {
        if (tcb.pending != null) {
            tcb.channel.write(tcb.pending);
            if (tcb.pending.hasRemaining()) return;
            tcb.pending = null;
        }
        // This is the deferred half-close from fromDevice, now that the backlog is gone.
        if (tcb.devFin) tcb.channel.socket().shutdownOutput();
        interest(tcb);
    }

    // ソケットのデータを端末の窓の範囲でACK/PSHにして送る。EOFなら FIN
    private void fromSocket(Tcb tcb) throws IOException {
        // Free space in the device's window. For example, window 8192 with mySeq 5000 past myAcked
        // leaves 3192.
        int room = tcb.window - (int) ((tcb.mySeq - tcb.myAcked) & MASK);
        if (room <= 0) {
            interest(tcb);
            return;
        }
        // Reads at most one segment, the smaller of mss and room. With mss 1460 and room 3192, up
        // to 1460 bytes are read.
        ByteBuffer buf = ByteBuffer.wrap(readBuf, 0, Math.min(tcb.mss, room));
        int n = tcb.channel.read(buf);
        if (n > 0) {
            send(tcb.ref, TCPHeader.ACK | TCPHeader.PSH, tcb.mySeq, tcb.devSeq, readBuf, n);
            tcb.mySeq = (tcb.mySeq + n) & MASK;
        } else if (n < 0) {
            send(tcb.ref, TCPHeader.FIN | TCPHeader.ACK, tcb.mySeq, tcb.devSeq, null, 0);
            tcb.mySeq = (tcb.mySeq + 1) & MASK;
            tcb.sockFin = true;
            // Both sides have sent FIN, so the connection ends without waiting for the device's
            // final ACK.
            if (tcb.devFin) {
                close(tcb);
                return;
            }
        }
        interest(tcb);
    }

    private void interest(Tcb tcb) {
        SelectionKey key = tcb.channel.keyFor(selector);
        // Does nothing until the connect completes, so OP_CONNECT stays the only interest until
        // then.
        if (key == null || !key.isValid() || !tcb.connected) return;
        int ops = 0;
        // Reading pauses while the device's window is full or after socket EOF. A later ACK
        // reaching fromDevice turns it back on through interest.
        if (!tcb.sockFin && tcb.window > (int) ((tcb.mySeq - tcb.myAcked) & MASK)) ops |= SelectionKey.OP_READ;
        if (tcb.pending != null) ops |= SelectionKey.OP_WRITE;
        key.interestOps(ops);
    }

    private void ack(Tcb tcb) {
        send(tcb.ref, TCPHeader.ACK, tcb.mySeq, tcb.devSeq, null, 0);
    }

    private void reset(Tcb tcb) {
        // Before the SYN-ACK the device has no sequence number from this side, so seq 0 is sent.
        send(tcb.ref, TCPHeader.RST | TCPHeader.ACK, tcb.connected ? tcb.mySeq : 0, tcb.devSeq, null, 0);
        close(tcb);
    }

    private void send(Packet ref, int flags, long seq, long ack, byte[] data, int length) {
        // Masks again because fromDevice passes an unwrapped sum as the ack of its RST.
        networkToDevice.offer(ref.buildTCPReply(flags, seq & MASK, ack & MASK, data, 0, length));
    }

    private void close(Tcb tcb) {
        tcbs.remove(tcb.key);
        try {
            if (tcb.channel != null) tcb.channel.close();
        } catch (IOException ignored) { }
    }
}
