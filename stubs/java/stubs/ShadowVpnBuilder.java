/*
 * Robolectric stand-in for Android's TUN (VpnService.Builder), not the app's code. Android refuses
 * loopback addresses in addAddress/addRoute/addDnsServer (and the String forms call
 * InetAddress.parseNumericAddress, which the JDK lacks), so these only keep what they are given;
 * establish() returns one end of a socketpair(AF_UNIX, SOCK_SEQPACKET) as the TUN, one packet per
 * read or write, and keeps the other end in `device` for the start or a test, which plays the
 * device's IP stack on it. Making the FileDescriptor needs
 * --add-opens java.base/java.io=ALL-UNNAMED. setMtu, setSession and setConfigureIntent work as
 * they are.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The C library calls the device's side needs. */
    public interface C extends Library {
        C INSTANCE = Native.load("c", C.class);

        int socketpair(int domain, int type, int protocol, int[] sv);
        long read(int fd, byte[] buf, long count);
        long write(int fd, byte[] buf, long count);
        int setsockopt(int fd, int level, int name, long[] value, int length);
        int close(int fd);
    }

    /** The device's end of the last TUN made, -1 before. */
    public static volatile int device = -1;
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        int[] sv = new int[2];
        if (C.INSTANCE.socketpair(1 /* AF_UNIX */, 5 /* SOCK_SEQPACKET */, 0, sv) != 0) {
            throw new IOException("socketpair: errno " + Native.getLastError());
        }
        device = sv[1];
        try {
            FileDescriptor fd = new FileDescriptor();
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            f.setInt(fd, sv[0]);
            return new ParcelFileDescriptor(fd) {
                @Override
                public void close() throws IOException {
                    // Robolectric's close only marks the FileDescriptor invalid: close it for real
                    new FileInputStream(fd).close();
                    super.close();
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
