/*
 * Runs an on-device VPN that captures the device's IP packets and splits them between a native
 * library and Java UDP and TCP handlers. The service builds the tunnel interface from values in
 * the "DataSave" preferences, then starts worker tasks that share three bounded queues: two carry
 * packets from the device toward the network, and one carries reply buffers back to the device. A
 * reader loop classifies each packet read from the tunnel, and a separate writer thread drains the
 * return queue into the tunnel. Local broadcasts stop, resume or end the session, and each stop
 * tears down workers, queues and interface together.
 */
package com.example.VnProject;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.VnProject.bio.BioUdpHandler;
import com.example.VnProject.bio.NioSingleThreadTcpHandler;
import com.example.VnProject.protocol.tcpip.Packet;
import com.example.VnProject.util.ByteBufferPool;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A foreground VpnService whose static flags let other classes query its state without binding to
 * it.
 */
public class LocalVPNService extends VpnService {
    private static final String TAG = LocalVPNService.class.getSimpleName();
    private static final String VPN_ROUTE = "0.0.0.0";
    public static final String ENDCALL = "endcall";
    public static final String STOPCALL = "stopCall";
    public static final String PLAYCALL = "playCall";
    /**
     * Holds the default only until setupVPN replaces it with the stored "vip" preference.
     */
    private static String VPN_ADDRESS = "198.18.3.2";
    /**
     * Set true at the end of onCreate and false in onDestroy; it is not touched by the STOPCALL
     * and PLAYCALL pauses.
     */
    private static boolean running = false;
    /**
     * Nothing in this class changes it; callers set it through setPausing.
     */
    private static boolean pausing = true;

    private ParcelFileDescriptor vpnInterface = null;
    /**
     * Each startService appends one future for each submitted task; cleanup does not read or clear
     * this list.
     */
    private List<Future<?>> future = new ArrayList<>();


    public static boolean isRunning() {
        return running;
    }

    public static boolean isPausing() {
        return pausing;
    }

    public static void setPausing(boolean set) {
        pausing = set;
    }
    private PendingIntent pendingIntent;
    private BlockingQueue<Packet> deviceToNetworkUDPQueue;
    private BlockingQueue<Packet> deviceToNetworkTCPQueue;
    private BlockingQueue<ByteBuffer> networkToDeviceQueue;
    private ExecutorService executorService;
    /**
     * Tracks a STOPCALL pause, so repeated STOPCALL or PLAYCALL broadcasts do nothing until the
     * other action arrives.
     */
    private Boolean isStop = false;
    /**
     * All three actions reach the same receiver, which dispatches on the intent action.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "LocalVPNServiceonCreate");
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStateReceiver,
                new IntentFilter(ENDCALL));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStateReceiver,
                new IntentFilter(STOPCALL));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStateReceiver,
                new IntentFilter(PLAYCALL));

        // setupVPN must come first, because startService reads the file descriptor of the
        // interface it creates.
        setupVPN();
        startService();
        running = true;

    }

    /**
     * Receiver registered in onCreate and unregistered in onDestroy, so broadcasts are handled
     * only while the service exists.
     */
    private final BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ENDCALL.equals(intent.getAction())) {
                Log.i(TAG, "ENDCALL");
                // Cleanup runs before stopSelf, and onDestroy calls cleanup again; that second
                // call does nothing because cleanup nulls each field it releases.
                cleanup();
                VnetClass.Clibrary.StopListener stopListener = new VnetClass.Clibrary.StopListener() ;
                VnetClass.Clibrary.INSTANCE.AndroidEnEndWrapper(stopListener);
                stopSelf();
            }
            if (STOPCALL.equals(intent.getAction())) {
                Log.i(TAG, "STOPCALL:"+isStop);
                if (!isStop){
                    isStop = true;
                    cleanup();
                }
            }
            if (PLAYCALL.equals(intent.getAction())) {
                Log.i(TAG, "PLAYCALL:"+isStop);
                // After a STOPCALL, cleanup has already set vpnInterface to null, so setupVPN
                // builds a new interface before fresh queues and workers start.
                if (isStop){
                    isStop = false;
                    setupVPN();
                    startService();
                }
            }
        }
    };


    /**
     * Builds the tunnel only when no interface exists, so a second call while one is open changes
     * nothing.
     */
    private void setupVPN() {
        try {
            if (vpnInterface == null) {
                SharedPreferences mPref = getSharedPreferences("DataSave", MODE_PRIVATE);
                VPN_ADDRESS = mPref.getString("vip", "0.0.0.0");
                Builder builder = new Builder();
                // The /32 prefix gives the device exactly the single stored address.
                builder.addAddress(VPN_ADDRESS, 32);
                builder.addDnsServer(mPref.getString("primary", "64.6.64.6"));
                builder.addDnsServer(mPref.getString("secondary", "64.6.65.6"));
                builder.addRoute(mPref.getString("primary", "64.6.64.6"), 32);
                builder.addRoute(mPref.getString("secondary", "64.6.65.6"), 32);
                builder.addRoute("198.18.0.0", 15);
                builder.setMtu(mPref.getInt("mtu", 1300));
                vpnInterface = builder.setSession(getString(R.string.app_name)).setConfigureIntent(pendingIntent).establish();
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            // If any builder call or establish throws, the whole process exits instead of running
            // without an interface.
            System.exit(0);
        }
    }

    /**
     * Creates new queues and a new pool on each call, so it is only valid after cleanup or on
     * first start.
     */
    private void startService() {
        // Each queue holds up to 1000 items; the reader's offer calls return false and drop the
        // packet when a queue is full.
        deviceToNetworkUDPQueue = new ArrayBlockingQueue<Packet>(1000);
        deviceToNetworkTCPQueue = new ArrayBlockingQueue<Packet>(1000);
        networkToDeviceQueue = new ArrayBlockingQueue<ByteBuffer>(1000);
        // The pool has ten threads but receives four long-running tasks here.
        executorService = Executors.newFixedThreadPool(10);
        future.add(executorService.submit(new BioUdpHandler(deviceToNetworkUDPQueue, networkToDeviceQueue, this)));
        future.add(executorService.submit(new NioSingleThreadTcpHandler(deviceToNetworkTCPQueue, networkToDeviceQueue, this)));
        // The reader loop gets the tunnel's file descriptor along with the same three queues
        // handed to the UDP and TCP handlers.
        VPNRunnable vpnRunnable = new VPNRunnable(vpnInterface.getFileDescriptor(), this.deviceToNetworkUDPQueue, this.deviceToNetworkTCPQueue, this.networkToDeviceQueue);
        SharedPreferences mPref = getSharedPreferences("DataSave", MODE_PRIVATE);
        vpnRunnable.setDOMAIN(mPref.getString("domain", "intranet.example"));

        vpnRunnable.setPrimary(mPref.getString("primary", "64.6.64.6"));
        vpnRunnable.setSecondary(mPref.getString("secondary", "64.6.65.6"));
        future.add(executorService.submit(vpnRunnable));
        future.add(executorService.submit(new Timer()));
    }

    /**
     * Promotes the service to the foreground with a notification whose tap opens MainActivity.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){

        // A null intent means there is nothing to act on, and START_NOT_STICKY asks the system not
        // to recreate the service for it.
        if (intent == null) return START_NOT_STICKY;
        String id  = "VNET";
        NotificationChannel notificationChannel = new NotificationChannel(id, "お知らせ",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("VNET起動中");
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        Notification notification = builder
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.ic_notification)
                .setColor(getApplicationContext().getColor(R.color.vnet_color))
                .setTicker("")
                .setAutoCancel(true)
                .setContentTitle("VNET")
                .setContentText("VNET起動中")
                .build();

        // The ongoing flag keeps the notification from being swiped away while the tunnel runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(startId, notification);

        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }


    /**
     * The receiver is unregistered before cleanup, so a late broadcast cannot restart workers on a
     * dying service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ServiceOnDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStateReceiver);
        cleanup();
        stopForeground(STOP_FOREGROUND_REMOVE);
        running = false;
        Log.i(TAG, "LocalVPNServiceStopped");
    }

    /**
     * Sends an app-wide broadcast, not a local one, so receivers registered with the normal
     * Context API get it.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("vnet", "onTaskRemoved called. Task is being killed.");
        Intent broadcastIntent = new Intent("VnProject.Logout");
        sendBroadcast(broadcastIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The executor is shut down first; shutdownNow interrupts the workers but does not wait for
     * them, and the queues are then emptied and the interface closed.
     */
    private void cleanup() {
        Log.i(TAG, "LocalVPNServicecleanup");

        if (executorService != null) {
            // Interrupting the reader task makes its loop exit, and that loop then interrupts the
            // writer thread and closes both channels.
            executorService.shutdownNow();
            executorService = null;
        }

        if (deviceToNetworkTCPQueue != null) {
            deviceToNetworkTCPQueue.clear();
        }
        if (deviceToNetworkUDPQueue != null) {
            deviceToNetworkUDPQueue.clear();
        }
        if (networkToDeviceQueue != null) {
            networkToDeviceQueue.clear();
        }
        // Closing the descriptor ends the tunnel session; setting the field to null lets setupVPN
        // build a new one.
        if (vpnInterface != null) {
            closeResources(vpnInterface);
            vpnInterface = null;
        }
    }

    /**
     * Closes every argument in order; an IOException from one is swallowed so the rest still
     * close.
     */
    private static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }


    /**
     * Reads packets from the tunnel and routes each one to a native call, to a Java handler queue,
     * or nowhere.
     */
    private static class VPNRunnable implements Runnable {
        private static final String TAG = VPNRunnable.class.getSimpleName();

        /**
         * These constants are the standard DNS record type codes for A, PTR and AAAA queries.
         */
        private static final int A = 1;
        private static final int PTR = 12;
        private static final int AAAA = 28;
        private String DOMAIN = "";
        private FileDescriptor vpnFileDescriptor;
        /**
         * Octets of the two DNS servers, compared against the destination address of each packet.
         */
        private int[] primary = new int[4];
        private int[] secondary = new int[4];
        // エンジンが保持して呼び出すため、GCで解放されないように持っておく
        private static VnetClass.Clibrary.PnicCapMListener pnicCapMListener;
        private static VnetClass.Clibrary.DREListener dreListener;


        private BlockingQueue<Packet> deviceToNetworkUDPQueue;
        private BlockingQueue<Packet> deviceToNetworkTCPQueue;
        private BlockingQueue<ByteBuffer> networkToDeviceQueue;

        public VPNRunnable(FileDescriptor vpnFileDescriptor,
                           BlockingQueue<Packet> deviceToNetworkUDPQueue,
                           BlockingQueue<Packet> deviceToNetworkTCPQueue,
                           BlockingQueue<ByteBuffer> networkToDeviceQueue) {
            this.vpnFileDescriptor = vpnFileDescriptor;
            this.deviceToNetworkUDPQueue = deviceToNetworkUDPQueue;
            this.deviceToNetworkTCPQueue = deviceToNetworkTCPQueue;
            this.networkToDeviceQueue = networkToDeviceQueue;
        }


        public void setDOMAIN(String domain){
            this.DOMAIN = domain;
        }
        public void setPrimary(String primary) {
            String[] arr = primary.split("\\.");
            for (int i = 0; i < arr.length; i++) {
                this.primary[i] = Integer.parseInt(arr[i]);
            }
        }

        public void setSecondary(String secondary) {
            String[] arr = secondary.split("\\.");
            for (int i = 0; i < arr.length; i++) {
                this.secondary[i] = Integer.parseInt(arr[i]);
            }
        }
        /**
         * Runs until interrupted; a pending interrupt on a FileChannel read closes the channel and
         * throws ClosedByInterruptException, which also leaves the interrupt flag set, so the loop
         * condition ends the loop.
         */
        @Override
        public void run() {
            Log.i(TAG, "Started");


            // Both channels wrap the same descriptor, one for reading and one for writing.
            FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
            FileChannel vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();
            // Writing runs on its own thread outside executorService, so shutdownNow in cleanup
            // does not reach it; this thread interrupts it when it ends.
            Thread t = new Thread(new WriteVpnThread(vpnOutput, this.networkToDeviceQueue));
            t.start();
            pnicCapMListener = new VnetClass.Clibrary.PnicCapMListener(this.networkToDeviceQueue);
            VnetClass.Clibrary.INSTANCE.AndroidPnicCapMWrapper(pnicCapMListener);
            dreListener = new VnetClass.Clibrary.DREListener();
            VnetClass.Clibrary.INSTANCE.AndroidDREWrapper(dreListener);
            // Each pass handles one packet; the native listeners are registered once, before the
            // first read.
            while (!Thread.interrupted()) {
                try {
                    // Allocate a buffer for this packet
                    ByteBuffer bufferToNetwork = ByteBufferPool.acquire();
                    // Read the outgoing packet from the input stream
                    int readBytes = vpnInput.read(bufferToNetwork);
                    MainActivity.upByte.addAndGet(readBytes);
                    if (readBytes > 0) {
                        // After the read, the position sits at the end of the data; flip resets it
                        // to zero with the limit at readBytes, so Packet parses from the first
                        // byte.
                        bufferToNetwork.flip();

                        final Packet packet = new Packet(bufferToNetwork);
                        // Packets that are not IPv4 and do not start at source 198 are never
                        // queued or passed on.
                        if (packet.ip4Header.version == 4) {
                            if (packet.ip4Header.sourceAddress.toString().indexOf("198") == 1) {
                                // Bytes are signed in Java; toUnsignedInt turns a byte of -58 into
                                // 198 so it can match the parsed octets. This first test matches
                                // only the first two octets.
                                if (((Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0]) == primary[0])
                                        && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1]) == primary[1]))
                                        || ((Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0]) == secondary[0])
                                        && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1]) == secondary[1]))
                                ) {
                                    if (((Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0]) == primary[0])
                                            && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1]) == primary[1])
                                            && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[2]) == primary[2])
                                            && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[3]) == primary[3]))
                                            || ((Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0]) == secondary[0])
                                            && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1]) == secondary[1])
                                            && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[2]) == secondary[2])
                                            && (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[3]) == secondary[3]))) {

                                        // Queries for the VPN domain and reverse lookups are answered by the native library
                                        if (packet.isDNS()) {
                                            // The domain must appear after position 0; with DOMAIN
                                            // "intranet.example", "host.intranet.example" gives 5
                                            // and is handled, while the bare "intranet.example"
                                            // gives 0 and falls through.
                                            if (packet.dnsPacket.q_domain.indexOf(DOMAIN) > 0) {

                                                if (packet.dnsPacket.q_type == A) {
                                                    Log.i("vnet", "AndroidEnVnicDNSWrapper");
                                                    VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(this.networkToDeviceQueue, packet);
                                                    VnetClass.Clibrary.INSTANCE.AndroidEnVnicDNSWrapper(ack_callback, bufferToNetwork.array(), packet.dnsPacket.q_domain, packet.dnsPacket.label_length, packet.dnsPacket.q_type, packet.dnsPacket.ID, packet.udpHeader.sourcePort);
                                                    continue;
                                                } else if (packet.dnsPacket.q_type == AAAA) {
                                                    Log.i("vnet", "AndroidEnVnicAAAADNSWrapper");
                                                    VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(this.networkToDeviceQueue, packet);
                                                    VnetClass.Clibrary.INSTANCE.AndroidEnVnicAAAADNSWrapper(ack_callback, bufferToNetwork.array(), packet.dnsPacket.q_domain, packet.dnsPacket.label_length, packet.dnsPacket.q_type, packet.dnsPacket.ID, packet.udpHeader.sourcePort);
                                                    continue;
                                                }

                                            } else if (packet.dnsPacket.q_type == PTR && packet.dnsPacket.q_domain.contains("198.in-addr.arpa")) {
                                                Log.i("vnet", "AndroidEnVnicPTRDNSWrapper:" + packet.dnsPacket.q_domain);
                                                VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(this.networkToDeviceQueue, packet);
                                                VnetClass.Clibrary.INSTANCE.AndroidEnVnicPTRDNSWrapper(ack_callback, bufferToNetwork.array(), packet.dnsPacket.q_domain.replace(".in-addr.arpa", ""), packet.dnsPacket.label_length);
                                                continue;
                                            }
                                        }
                                        // DNS packets not answered above end up here as well,
                                        // routed by destination address like any other packet.
                                        if (packet.ip4Header.destinationAddress.toString().indexOf("198") == 1) {
                                            VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                        } else if (packet.isUDP()) {
                                            // The UDP and TCP handlers take these packets from the
                                            // queues they share with this loop.
                                            this.deviceToNetworkUDPQueue.offer(packet);
                                        } else if (packet.isTCP()) {
                                            this.deviceToNetworkTCPQueue.offer(packet);
                                        }
                                    } else {
                                        // This covers destinations that share the first two octets
                                        // with a DNS server but are not exactly that server.
                                        VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                    }
                                } else {
                                    // This covers destinations that match neither DNS server's
                                    // first two octets.
                                    VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                }
                            }
                        }
                    } else {
                        // A read of zero bytes waits briefly instead of spinning; an interrupt
                        // during this sleep ends the loop.
                        Thread.sleep(10);
                    }
                } catch (IOException e) {
                    // IO errors are logged and the loop checks its interrupt state before reading
                    // again.
                    Log.w(TAG, e.toString(), e);
                } catch (InterruptedException e) {
                    break;
                }
            }

            // The writer thread is outside the pool, so this interrupt is what stops it.
            t.interrupt();
            closeResources(vpnInput, vpnOutput);

        }

        /**
         * Drains the return queue into the tunnel until interrupted.
         */
        static class WriteVpnThread implements Runnable {
            FileChannel vpnOutput;
            private BlockingQueue<ByteBuffer> networkToDeviceQueue;

            WriteVpnThread(FileChannel vpnOutput, BlockingQueue<ByteBuffer> networkToDeviceQueue) {
                this.vpnOutput = vpnOutput;
                this.networkToDeviceQueue = networkToDeviceQueue;
            }

            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        // take blocks until a reply arrives and throws InterruptedException once
                        // the thread is interrupted.
                        ByteBuffer bufferFromNetwork = networkToDeviceQueue.take();
                        // Buffers are queued in write mode with the position after the last byte;
                        // flip makes exactly those bytes readable.
                        bufferFromNetwork.flip();
                        // A single write may not send every byte, so it repeats until the buffer
                        // is empty, counting each written chunk.
                        while (bufferFromNetwork.hasRemaining()) {
                            int w = vpnOutput.write(bufferFromNetwork);
                            if (w > 0) {
                                MainActivity.downByte.addAndGet(w);
                            }
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        // Any other failure drops only the current buffer; the loop keeps serving
                        // the queue.
                        Log.i(TAG, "WriteVpnThread fail", e);
                    }
                }
            }
        }
    }


}
