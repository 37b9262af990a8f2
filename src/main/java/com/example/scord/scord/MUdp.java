package com.example.scord.scord;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * UDP link to the devices: broadcasts requests on the WiFi network and hands each reply's text
 * and its sender's IP to the listener.
 */
class MUdp {
    public static final int PORT = 8266;
    interface BroadcastListener {
        void onReceive(String sMsg, String sIP);
    }
    private final Context context;
    private final BroadcastListener Listener;
    private final DatagramSocket Socket;
    MUdp(Context context_, BroadcastListener Listener_) throws IOException {
        context = context_;
        Listener = Listener_;
        Socket = new DatagramSocket();
        Socket.setBroadcast(true);
    }
    /**
     * Receives replies on the socket's own thread until the socket fails or is closed.
     */
    void start() {
        new Thread() {
            @Override
            public void run() {
                byte[] Buf = new byte[4096];
                try {
                    while (true) {
                        DatagramPacket P = new DatagramPacket(Buf, Buf.length);
                        Socket.receive(P);
                        Listener.onReceive(new String(P.getData(), 0, P.getLength(), StandardCharsets.UTF_8),
                                P.getAddress().getHostAddress());
                    }
                } catch (IOException e) {
                    Log.v("TAGW", "MUdp receive stopped @" + Here.At());
                }
            }
        }.start();
    }
    void close() {
        Socket.close();
    }
    void send(String sMsg) throws IOException {
        byte[] Data = sMsg.getBytes(StandardCharsets.UTF_8);
        Socket.send(new DatagramPacket(Data, Data.length, getBroadcastAddress(), PORT));
    }
    /**
     * The WiFi network's broadcast address, (ip & mask) | ~mask, from its DhcpInfo; its ints hold
     * the first byte lowest.
     */
    private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo Dhcp = wifiManager.getDhcpInfo();
        int Broadcast = (Dhcp.ipAddress & Dhcp.netmask) | ~Dhcp.netmask;
        byte[] Quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            Quads[k] = (byte) (Broadcast >> (k * 8));
        }
        return InetAddress.getByAddress(Quads);
    }
}
