/*
 * Robolectric stand-in for Android's socket protection, not the app's code: Robolectric's
 * ShadowVpnService has only protect(Socket); this adds protect(DatagramSocket) and protect(int),
 * which on Android keep a socket out of the VPN and here have nothing to do.
 */
package stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
