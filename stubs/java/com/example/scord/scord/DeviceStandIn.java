package com.example.scord.scord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the controller devices, which these machines lack; it runs on this machine only.
 * It listens on MUdp's port, prints each request, and answers each RefreshUDP with one reply per
 * line of its devices file, {"Data":{"0":<line>}}, sent from that device's own loopback address:
 * line 1 from 127.0.0.2, line 2 from 127.0.0.3, and so on. The file is read again on each answer.
 */
class DeviceStandIn extends Thread implements AutoCloseable {
    final List<String> Requests = Collections.synchronizedList(new ArrayList<String>());
    private final Path Devices;
    private final DatagramSocket Socket;
    private volatile SocketAddress LastRequester;

    DeviceStandIn(Path Devices_) throws IOException {
        Devices = Devices_;
        Socket = new DatagramSocket(MUdp.PORT);
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] Buf = new byte[4096];
        try {
            while (true) {
                DatagramPacket P = new DatagramPacket(Buf, Buf.length);
                Socket.receive(P);
                String Request = new String(P.getData(), 0, P.getLength(), StandardCharsets.UTF_8);
                System.out.println("stand-in got from " + P.getSocketAddress() + ": " + Request);
                if (Request.contains("\"Command\":\"RefreshUDP\"")) {
                    LastRequester = P.getSocketAddress();
                    answer();
                }
                Requests.add(Request);
            }
        } catch (IOException e) {
            // The socket was closed.
        }
    }

    /** Sends every device's current reply to the last requester. */
    void answer() throws IOException {
        List<String> Lines = Files.readAllLines(Devices, StandardCharsets.UTF_8);
        for (int i = 0; i < Lines.size(); i++) {
            try (DatagramSocket From = new DatagramSocket(new InetSocketAddress("127.0.0." + (i + 2), 0))) {
                byte[] Reply = ("{\"Data\":{\"0\":" + Lines.get(i) + "}}").getBytes(StandardCharsets.UTF_8);
                From.send(new DatagramPacket(Reply, Reply.length, LastRequester));
            }
        }
    }

    @Override
    public void close() {
        Socket.close();
    }
}
