/*
 * The camera's UDP link: a heartbeat a second while streaming, packets to the parser.
 */
package com.example.baselib.udp;

import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;

import java.io.IOException;
import java.net.*;

/**
 * A non-null socket means a stream session is running. Each session owns one socket, shared by a
 * heartbeat thread and a receiver thread.
 */
public class UdpCommander {
    private static final UdpCommander instance = new UdpCommander();

    private OnConnectListener connectListener;
    private DatagramSocket socket;

    public static UdpCommander getInstance() {
        return instance;
    }

    public void setConnectListener(OnConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * Repeated calls do nothing while a socket exists. The 3-second receive timeout is what lets
     * silence be reported as a disconnect.
     */
    public synchronized void startStream() {
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(3000);
        } catch (IOException e) {
            DDLog.e(e.toString());
            return;
        }
        // Both threads capture this socket in s. After stopStream nulls the field and a new
        // session starts, the old threads still see their own closed socket and exit.
        DatagramSocket s = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends byte 1 every second until the socket closes. send swallows errors, so
                    // a closed socket simply falls through to the isClosed check.
                    while (!s.isClosed()) {
                        send(s, 1);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s);
            }
        }).start();
    }

    /**
     * Sends byte 0 before closing. The close makes the blocked receive throw, which ends the
     * receiver thread.
     */
    public synchronized void stopStream() {
        if (socket != null) {
            send(socket, 0);
            socket.close();
            socket = null;
        }
    }

    private void send(DatagramSocket s, int cmd) {
        try {
            // The address is resolved on every send. The device.ip system property, when set,
            // overrides GlobalState.IP_BK.
            InetAddress address = InetAddress.getByName(System.getProperty("device.ip", GlobalState.IP_BK));
            s.send(new DatagramPacket(new byte[]{(byte) cmd}, 1, address, GlobalState.PORT_BK_CMD));
        } catch (IOException ignored) {
        }
    }

    private void receive(DatagramSocket s) {
        // A single 64 KiB buffer is reused for every packet, and parse is given each packet's
        // length.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        boolean connected = false;
        while (!s.isClosed()) {
            try {
                s.receive(packet);
            } catch (SocketTimeoutException e) {
                if (connected && connectListener != null) {
                    connectListener.onDisconnect();
                }
                connected = false;
                continue;
            } catch (IOException e) {
                return;
            }
            // onConnect fires on the first packet after the stream starts or after a timeout.
            // Every packet, including that one, goes to the parser.
            if (!connected && connectListener != null) {
                connectListener.onConnect();
            }
            connected = true;
            UdpReceiveParser.getInstance().parse(packet.getData(), packet.getLength());
        }
    }

    public interface OnConnectListener {
        void onConnect();

        void onDisconnect();
    }
}
