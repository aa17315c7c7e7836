/*
 * Bridges the app to the native VnProjectForAndroid library through JNA: Clibrary declares the
 * native entry points and the callback interfaces the library calls back into. The listener
 * classes turn those callbacks into app actions. Some become local broadcasts (tunnel start, rip,
 * engine messages, socket stop); others become ByteBuffers offered to a queue that carries packets
 * back to the device. The static context is shared by every instance and must be set through
 * setContext before any callback that broadcasts or reads preferences. StartTun also saves vip and
 * dns and starts LocalVPNService as a foreground service.
 */
package com.example.VnProject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.VnProject.protocol.tcpip.Packet;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * JNAインターフェースのクラス
 */
public class VnetClass {
    private static final String TAG = "vnet";
    /**
     * Capacity of each ByteBuffer allocated by the packet callbacks; every copied packet must fit
     * within these 16384 bytes for put to succeed.
     */
    public static final int BUFFER_SIZE = 16384;

    /**
     * Static so that listeners, which use their own VnetClass instances, all reach the one context
     * set by setContext.
     */
    static Context context;
    public static Intent vpnIntent = null;
    public Intent adch = null;
    public Intent timer_intent = null;

    //Activityから呼び出す関数を指定する
    public void setContext(Context _context) {
        context = _context;
    }

    public void ShowDREToast(String mes) {
        //ゼロショートデータのトーストを出す（ブロードキャスト）
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("VnProject.DRE").putExtra("mes", mes));
    }

    public void StopSocket() {
        //ソケット停止を知らせる（ブロードキャスト）
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("VnProject.SocketStop"));
    }

    /**
     * Reached from RReqListener with the assigned vip and dns; stores both in DataSave before
     * starting LocalVPNService.
     */
    public void StartTun(String vip, String dns) {
        //VPN-TUNがstartしていることを知らせる(ブロードキャスト）
        SharedPreferences sp = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("vip", vip);
        editor.putString("dns", dns);
        editor.apply();

        // フォアグラウンドサービスのインテントを作成
        vpnIntent = new Intent(context, LocalVPNService.class);
        vpnIntent.putExtra("CODE", 1);
        // VPNサービスを開始
        context.startForegroundService(vpnIntent);
        // The TunStart broadcast carries only vip; dns is kept only in the saved preferences.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("VnProject.TunStart").putExtra("vip", vip));
    }

    public void StopTun() {
        Log.d(TAG, "StopTun");
        //終話ボタンから終話するイベントを送る
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("endcall"));
    }

    /**
     * VnProjectForAndroidライブラリのインタフェース
     */
    public interface Clibrary extends Library {
        //ロードするライブラリの作成
        VnetClass.Clibrary INSTANCE = Native.loadLibrary("VnProjectForAndroid", Clibrary.class);
        /**
         * Interface fields are implicitly static and final, so RReqListener and StopListener share
         * this one instance for StartTun and StopSocket.
         */
        VnetClass vnetClass = new VnetClass();

        /**
         * Returns a native Pointer rather than a Java String, so the caller reads the text from
         * native memory.
         */
        Pointer AndroidGetVersion();

        /**
         * Passed as the rreq argument of AndroidPonWrapper; each invoke hands the received vip and
         * dns to StartTun.
         */
        class RReqListener implements VnetClass.Clibrary.RReqCallbacks { // RReqCallbackの実装
            @Override
            public void invoke(String vip, String dns) {
                Log.d(TAG, "vip: " + vip);
                Log.d(TAG, "dns: " + dns);
                //パラメータあるときframeacticityにブロードキャストを送る
                vnetClass.StartTun(vip, dns);
            }
        }
        /**
         * JNA turns each single-method Callback interface into a native function pointer; this one
         * takes vip and dns strings.
         */
        interface RReqCallbacks extends Callback {
            void invoke(String vip, String dns);
        }
        //RRReq
        void AndroidRRReqSendWrapper();

        /**
         * Passed as the rip argument of AndroidPonWrapper; forwards each reported rip string as a
         * VnProject.Rip broadcast.
         */
        class RipListener implements VnetClass.Clibrary.RipCallbacks {
            @Override
            public void ShowRip(String rip) {
                Log.d(TAG, "RipCallbacks:" + rip);
                // インテントへ値を送って、メインアクティビティ側で受け取る
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("VnProject.Rip").putExtra("rip", rip));
            }
        }
        interface RipCallbacks extends Callback {
            void ShowRip(String rip);
        }

        class DREListener implements VnetClass.Clibrary.DRECallbacks {
            @Override
            public void ShowDRE(String mes) {
                // A fresh instance behaves the same as the shared one here, because ShowDREToast
                // only uses the static context.
                VnetClass vnetClass = new VnetClass();
                vnetClass.ShowDREToast(mes);   //アクテイビティのイベントを呼ぶ
            }
        }
        interface DRECallbacks extends Callback {
            void ShowDRE(String mes);
        }
        //エンジンからのメッセージの通知先
        void AndroidDREWrapper(VnetClass.Clibrary.DRECallbacks dre);

        /**
         * Usable as the stop argument of AndroidPonWrapper or as the callback of
         * AndroidEnEndWrapper; turns a native stop into a VnProject.SocketStop broadcast.
         */
        class StopListener implements VnetClass.Clibrary.StopCallbacks { // StopCallbackの実装
            @Override
            public void invoke() {
                vnetClass.StopSocket();
            }
        }
        interface StopCallbacks extends Callback {
            void invoke();
        }

        //Ponリクエスト
        int AndroidPonWrapper(String fqdn, String pass,String host,String ip,String name,int mtu,int ver
                ,VnetClass.Clibrary.RReqCallbacks rreq
                ,VnetClass.Clibrary.StopCallbacks stop
                ,VnetClass.Clibrary.RipCallbacks rip);

        //パケットリクエスト
        void AndroidVnicPacWrapper(byte[] data,String packettype, int pack_len);

        /**
         * Receives DNS answers from the native side, copies each one into its own ByteBuffer and
         * offers it to the queue bound for the device.
         */
        class ACKListener implements VnetClass.Clibrary.ACKCallbacks {
            private final BlockingQueue<ByteBuffer> networkToDeviceQueue;

            public ACKListener(BlockingQueue<ByteBuffer> networkToDeviceQueue,Packet referencePacket) {
                this.networkToDeviceQueue = networkToDeviceQueue;
            }

            @Override
            public void dns_response(Pointer buf, int len, String answer_ip) {
                Log.d(TAG,"dns_response");
                byte[] result;
                //先頭バイトが 0 だった場合の処理 （パケットカーネルここから）
                if(buf.getByte(0) == 0){
                    // A zero first byte selects reading from offset Integer.BYTES (4); any other
                    // first byte selects reading from offset 0.
                    result = buf.getByteArray(Integer.BYTES, len+Integer.BYTES );
                }
                else
                {
                    //先頭バイトが 0 以外だった場合の処理（virtio-net）
                    result = buf.getByteArray(0, len );
                }

                //UDP送信でクライアントに　DNSレスポンスを送信
                ByteBuffer responseBuffer = ByteBuffer.allocate(BUFFER_SIZE);
                // The bytes were already copied out of native memory by getByteArray, so the
                // queued buffer does not depend on buf after this callback returns.
                responseBuffer.put(result);
                ((Buffer) responseBuffer).flip();
                ((Buffer) responseBuffer).position(len);
                // 送信バッファに追加
                networkToDeviceQueue.offer(responseBuffer);
            }
        }
        /**
         * Signature JNA uses for the native DNS answer function pointer: packet buffer, its length
         * and the answered IP as text.
         */
        interface ACKCallbacks extends Callback {
            void dns_response(Pointer buf,int len,String answer_ip);
        }
        //DNSパケットリクエスト
        int AndroidEnVnicDNSWrapper(VnetClass.Clibrary.ACKCallbacks ack,byte[] data,String type,int pack_len,int dns_id,int dns_srcport,int dns_dstport);
        //DNS AAAAパケットリクエスト
        void AndroidEnVnicAAAADNSWrapper(VnetClass.Clibrary.ACKCallbacks ack,byte[] data,String type,int pack_len
                ,int dns_id,int dns_srcport,int dns_dstport);
        //DNS PTR パケットリクエスト
        void AndroidEnVnicPTRDNSWrapper(VnetClass.Clibrary.ACKCallbacks ack,byte[] data,String type,int pack_len);

        /**
         * Delivers packets produced on the native side to the device, using the same first-byte
         * test and copy-then-queue steps as ACKListener.dns_response.
         */
        class PnicCapMListener implements VnetClass.Clibrary.PnicCapMCallbacks {
            private final BlockingQueue<ByteBuffer> networkToDeviceQueue;
            private final int HEADER_SIZE = 28;

            public PnicCapMListener(BlockingQueue<ByteBuffer> networkToDeviceQueue) {
                this.networkToDeviceQueue = networkToDeviceQueue;
            }

            @Override
            public void vnic_w(Pointer buf, int len) {
                byte[] resp;
                //先頭バイトが 0 だった場合の処理 （カーネルここから）
                if(buf.getByte(0) == 0){
                    // Same offset rule as dns_response: the read starts at Integer.BYTES when the
                    // first byte is zero, at 0 otherwise.
                    resp = buf.getByteArray(Integer.BYTES,len+Integer.BYTES );
                }
                else
                {
                    //先頭バイトが 0 以外だった場合の処理（virtio-net）
                    resp = buf.getByteArray(0, len );
                }

                //内部からきたパケットをクライアントに送信
                ByteBuffer responseBuffer = ByteBuffer.allocate(BUFFER_SIZE);
                responseBuffer.put(resp);
                ((Buffer) responseBuffer).flip();
                ((Buffer) responseBuffer).position(len);
                // 送信バッファに追加
                networkToDeviceQueue.offer(responseBuffer);
            }
        }

        /**
         * Single-method callback that JNA maps to a native function pointer; each call passes one
         * packet buffer and its length.
         */
        interface PnicCapMCallbacks extends Callback {
            void vnic_w(Pointer buf,int len);
        }

        // Pnicキャプチャモジュール呼び出し
        void AndroidPnicCapMWrapper(VnetClass.Clibrary.PnicCapMCallbacks pnic);

        //Endリクエスト
        void AndroidEnEndWrapper(VnetClass.Clibrary.StopCallbacks en);

        //1秒リクエスト セッションタイマを進める
        void AndroidEnTimerWrapper();
    }
}
