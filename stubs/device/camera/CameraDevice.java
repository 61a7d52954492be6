/*
 * Stand-in for the Wi-Fi camera on UDP 127.0.0.1:11337: JPEG frames while heartbeats come,
 * a status a second.
 */
package camera;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.*;
import javax.imageio.ImageIO;

public class CameraDevice extends Thread {
    public static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FRAGMENT = 1400;
    private static final int STOPPED = 30;

    private final DatagramSocket socket;
    private int battery;

    public CameraDevice(int port, int battery) throws IOException {
        setDaemon(true);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket.setSoTimeout(100);
        this.battery = battery;
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        DatagramPacket command = new DatagramPacket(new byte[16], 16);
        SocketAddress client = null;
        int heartbeatAge = STOPPED;
        for (int tick = 0; !socket.isClosed(); ) {
            try {
                socket.receive(command);
                client = command.getSocketAddress();
                heartbeatAge = command.getData()[0] == 1 ? 0 : STOPPED;
                continue;
            } catch (SocketTimeoutException e) {
                tick++;
            } catch (IOException e) {
                return;
            }
            try {
                if (client != null && tick % 10 == 0) {
                    battery = Math.max(0, battery - 1);
                    socket.send(new DatagramPacket(new byte[]{2, (byte) (battery < 20 ? 1 : 0)}, 2, client));
                }
                if (client != null && heartbeatAge++ < STOPPED) {
                    sendFrame(tick, client);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void sendFrame(int tick, SocketAddress to) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(tick % 50 / 50f, 0.6f, 0.8f));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.fillOval(tick * 8 % (WIDTH - 60), HEIGHT / 2 - 30, 60, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] jpeg = out.toByteArray();
        int count = (jpeg.length + FRAGMENT - 1) / FRAGMENT;
        for (int i = 0; i < count; i++) {
            out.reset();
            out.write(new byte[]{1, (byte) tick, (byte) i, (byte) count, WIDTH >> 8, (byte) WIDTH});
            out.write(jpeg, i * FRAGMENT, Math.min(FRAGMENT, jpeg.length - i * FRAGMENT));
            socket.send(new DatagramPacket(out.toByteArray(), out.size(), to));
        }
    }
}
