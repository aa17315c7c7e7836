/*
 * Parses one IPv4 datagram held in a ByteBuffer into header objects, and builds reply packets that
 * swap its addresses and ports. The constructor fills ip4Header and, where protocol and length
 * allow, udpHeader or tcpHeader, plus a DNSPacket for UDP on port 53. A null header means that
 * layer is absent or too short. Once the IPv4 header is accepted, the buffer's limit marks the
 * packet end and its position the payload start, and payloadSize and the handlers depend on this.
 * Replies go into fresh buffers, with checksums computed here.
 */
package com.example.VnProject.protocol.tcpip;

import com.example.VnProject.util.ByteBufferPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * IPv4パケット（UDP/TCP、DNS問い合わせ）の解析と、返信パケットの組み立て
 */
public class Packet {
    public static final int IP4_HEADER_SIZE = 20;
    public static final int UDP_HEADER_SIZE = 8;
    public static final int TCP_HEADER_SIZE = 20;
    public static final int UDP = 17;
    public static final int TCP = 6;

    public IP4Header ip4Header = new IP4Header();
    public UDPHeader udpHeader;
    public TCPHeader tcpHeader;
    public DNSPacket dnsPacket;
    // 位置 0 からのパケット全体、position はペイロードの先頭
    public ByteBuffer backingBuffer;

    public Packet(ByteBuffer buffer) {
        backingBuffer = buffer;
        int len = buffer.limit();
        // IPv4ヘッダに満たないものは version 0 のまま（呼び出し側が捨てる）
        if (len < IP4_HEADER_SIZE) return;
        // Any version other than 4 is recorded so callers can reject the packet, and nothing
        // further is parsed.
        if (((buffer.get(0) >> 4) & 0x0F) != 4) {
            ip4Header.version = (byte) ((buffer.get(0) >> 4) & 0x0F);
            return;
        }
        IP4Header ip = ip4Header;
        ip.version = 4;
        // The header length counts 32-bit words, e.g. a first byte of 0x45 gives 5 * 4 = 20 bytes.
        ip.headerLength = (buffer.get(0) & 0x0F) * 4;
        ip.totalLength = buffer.getShort(2) & 0xFFFF;
        ip.protocol = buffer.get(9) & 0xFF;
        ip.sourceAddress = address(buffer, 12);
        ip.destinationAddress = address(buffer, 16);
        // 途中で切れたパケットは末尾までで扱う
        int end = Math.min(len, ip.totalLength);
        int off = ip.headerLength;
        // A bad header length leaves udpHeader and tcpHeader null and the buffer's position and
        // limit unchanged.
        if (off < IP4_HEADER_SIZE || off > end) return;
        buffer.limit(end);
        buffer.position(off);

        if (ip.protocol == UDP && end - off >= UDP_HEADER_SIZE) {
            UDPHeader udp = new UDPHeader();
            udp.sourcePort = buffer.getShort(off) & 0xFFFF;
            udp.destinationPort = buffer.getShort(off + 2) & 0xFFFF;
            udp.length = buffer.getShort(off + 4) & 0xFFFF;
            udpHeader = udp;
            buffer.position(off + UDP_HEADER_SIZE);
            // Either port counts, so DNS replies are parsed as well as queries. parse returns null
            // when no question is readable.
            if (udp.sourcePort == 53 || udp.destinationPort == 53) {
                dnsPacket = DNSPacket.parse(buffer, off + UDP_HEADER_SIZE, end);
            }
        } else if (ip.protocol == TCP && end - off >= TCP_HEADER_SIZE) {
            TCPHeader tcp = new TCPHeader();
            tcp.sourcePort = buffer.getShort(off) & 0xFFFF;
            tcp.destinationPort = buffer.getShort(off + 2) & 0xFFFF;
            tcp.sequenceNumber = buffer.getInt(off + 4) & 0xFFFFFFFFL;
            tcp.acknowledgementNumber = buffer.getInt(off + 8) & 0xFFFFFFFFL;
            tcp.headerLength = ((buffer.get(off + 12) >> 4) & 0x0F) * 4;
            tcp.flags = buffer.get(off + 13) & 0xFF;
            tcp.window = buffer.getShort(off + 14) & 0xFFFF;
            // A data offset under 20 bytes or past the end leaves tcpHeader null, so isTCP is
            // false.
            if (tcp.headerLength < TCP_HEADER_SIZE || off + tcp.headerLength > end) return;
            // オプションからMSSだけ読む
            for (int i = off + TCP_HEADER_SIZE; i < off + tcp.headerLength; ) {
                int kind = buffer.get(i) & 0xFF;
                if (kind == 0) break;
                if (kind == 1) { i++; continue; }
                if (i + 1 >= off + tcp.headerLength) break;
                int olen = buffer.get(i + 1) & 0xFF;
                // Only a well-formed MSS option is read: kind 2, length 4 and inside the header.
                if (kind == 2 && olen == 4 && i + 4 <= off + tcp.headerLength) {
                    tcp.mss = buffer.getShort(i + 2) & 0xFFFF;
                }
                // A length under 2 would stall the scan or step it backwards, so the scan stops.
                if (olen < 2) break;
                i += olen;
            }
            tcpHeader = tcp;
            // The payload starts after the options, e.g. 32 bytes after the IP header for a
            // 32-byte TCP header.
            buffer.position(off + tcp.headerLength);
        }
    }

    private static InetAddress address(ByteBuffer buffer, int off) {
        byte[] a = new byte[4];
        for (int i = 0; i < 4; i++) a[i] = buffer.get(off + i);
        try {
            return InetAddress.getByAddress(a);
        } catch (UnknownHostException e) {
            return null; // 4バイトなら起きない
        }
    }

    public boolean isUDP() {
        return udpHeader != null;
    }

    public boolean isTCP() {
        return tcpHeader != null;
    }

    public boolean isDNS() {
        return dnsPacket != null;
    }

    // ペイロードの長さ
    public int payloadSize() {
        // Valid only while position and limit are as the constructor left them. Writing
        // backingBuffer to a channel consumes it.
        return backingBuffer.remaining();
    }

    /**
     * このパケットへのUDP返信（送信元と宛先を入れ替える）。position はパケットの末尾
     */
    public ByteBuffer buildUDPReply(byte[] data, int offset, int length) {
        // Header fields are written by absolute index. Position is used only to lay down the
        // addresses and payload.
        ByteBuffer b = ByteBufferPool.acquire();
        int l4 = UDP_HEADER_SIZE + length;
        putIP4Header(b, UDP, IP4_HEADER_SIZE + l4);
        b.putShort(20, (short) udpHeader.destinationPort);
        b.putShort(22, (short) udpHeader.sourcePort);
        b.putShort(24, (short) l4);
        b.putShort(26, (short) 0);
        b.position(28);
        b.put(data, offset, length);
        int sum = checksum(pseudoHeaderSum(b, UDP, l4), b, 20, l4);
        // A computed 0 is sent as 0xFFFF, because a UDP checksum of 0 means none was computed.
        b.putShort(26, (short) (sum == 0 ? 0xFFFF : sum));
        return b;
    }

    /**
     * このパケットへのTCP返信（送信元と宛先を入れ替える）。SYNにはMSSオプションを付ける
     */
    public ByteBuffer buildTCPReply(int flags, long seq, long ack, byte[] data, int offset, int length) {
        ByteBuffer b = ByteBufferPool.acquire();
        // A SYN reply carries one 4-byte option, which makes the header 24 bytes.
        int hlen = (flags & TCPHeader.SYN) != 0 ? TCP_HEADER_SIZE + 4 : TCP_HEADER_SIZE;
        int l4 = hlen + length;
        putIP4Header(b, TCP, IP4_HEADER_SIZE + l4);
        b.putShort(20, (short) tcpHeader.destinationPort);
        b.putShort(22, (short) tcpHeader.sourcePort);
        b.putInt(24, (int) seq);
        b.putInt(28, (int) ack);
        // The data offset in 32-bit words goes in the high nibble: 20 bytes gives 5, and 24 gives
        // 6.
        b.put(32, (byte) ((hlen / 4) << 4));
        b.put(33, (byte) flags);
        b.putShort(34, (short) 0xFFFF);
        b.putInt(36, 0); // checksum と urgent pointer
        if (hlen > TCP_HEADER_SIZE) b.putInt(40, 0x020405B4); // MSS 1460
        b.position(IP4_HEADER_SIZE + hlen);
        if (length > 0) b.put(data, offset, length);
        b.putShort(36, (short) checksum(pseudoHeaderSum(b, TCP, l4), b, 20, l4));
        return b;
    }

    /**
     * Writes a 20-byte header with no options, TTL 64 and this packet's addresses swapped, then
     * checksums those 20 bytes.
     */
    private void putIP4Header(ByteBuffer b, int protocol, int total) {
        b.put(0, (byte) 0x45);
        b.put(1, (byte) 0);
        b.putShort(2, (short) total);
        b.putInt(4, 0x00004000); // ID 0, DF
        b.put(8, (byte) 64);
        b.put(9, (byte) protocol);
        b.putShort(10, (short) 0);
        b.position(12);
        b.put(ip4Header.destinationAddress.getAddress());
        b.put(ip4Header.sourceAddress.getAddress());
        b.putShort(10, (short) checksum(0, b, 0, IP4_HEADER_SIZE));
    }

    // 擬似ヘッダ（アドレス、プロトコル、長さ）の和
    private static long pseudoHeaderSum(ByteBuffer b, int protocol, int length) {
        // For example, a TCP reply with 24 header bytes and 10 data bytes starts at 6 + 34 = 40
        // before the addresses are added.
        long sum = protocol + length;
        // Reads the addresses at offsets 12 to 19 of the reply, so putIP4Header must run first.
        for (int i = 12; i < 20; i += 2) sum += b.getShort(i) & 0xFFFF;
        return sum;
    }

    private static int checksum(long sum, ByteBuffer b, int offset, int length) {
        int end = offset + length;
        for (int i = offset; i + 1 < end; i += 2) sum += b.getShort(i) & 0xFFFF;
        // An odd last byte is summed as the high byte of a word whose low byte is zero.
        if ((length & 1) != 0) sum += (b.get(end - 1) & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    public static class IP4Header {
        public byte version;
        public int headerLength;
        public int totalLength;
        public int protocol;
        public InetAddress sourceAddress;
        public InetAddress destinationAddress;
    }

    public static class UDPHeader {
        public int sourcePort;
        public int destinationPort;
        public int length;
    }

    public static class TCPHeader {
        public static final int FIN = 0x01;
        public static final int SYN = 0x02;
        public static final int RST = 0x04;
        public static final int PSH = 0x08;
        public static final int ACK = 0x10;

        public int sourcePort;
        public int destinationPort;
        public long sequenceNumber;
        public long acknowledgementNumber;
        public int headerLength;
        public int flags;
        public int window;
        public int mss; // SYNのMSSオプション、無ければ 0
    }

    /**
     * DNSの最初の問い合わせ（ID、名前、タイプ）
     */
    public static class DNSPacket {
        public int ID;
        public String q_domain;
        public int q_type;
        public int q_class;
        public int label_length; // QNAMEの長さ（最後の 0 を含む）

        static DNSPacket parse(ByteBuffer b, int off, int end) {
            // Requires the 12-byte DNS header and a nonzero question count at offset 4.
            if (end - off < 12 || (b.getShort(off + 4) & 0xFFFF) == 0) return null;
            StringBuilder name = new StringBuilder();
            int i = off + 12;
            while (true) {
                if (i >= end) return null;
                int n = b.get(i) & 0xFF;
                if (n == 0) break;
                // 圧縮ポインタは問い合わせには来ないので扱わない
                if (n > 63 || i + 1 + n > end) return null;
                if (name.length() > 0) name.append('.');
                // Each byte maps straight to a char, so bytes above 127 become Latin-1 characters.
                for (int k = 1; k <= n; k++) name.append((char) (b.get(i + k) & 0xFF));
                i += n + 1;
            }
            // QTYPE and QCLASS need the 4 bytes after the zero byte.
            if (i + 5 > end) return null;
            DNSPacket d = new DNSPacket();
            d.ID = b.getShort(off) & 0xFFFF;
            d.q_domain = name.toString();
            d.label_length = i + 1 - (off + 12);
            d.q_type = b.getShort(i + 1) & 0xFFFF;
            d.q_class = b.getShort(i + 3) & 0xFFFF;
            return d;
        }
    }
}
