/*
 * Stand-in for the IP camera (a device): a small HTTP server on a loopback port that answers
 * GET /?action=snapshot with a newly made 640x480 JPEG, a square moving from frame to frame.
 * Usage: java stubs/camera/SnapshotCamera.java <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class SnapshotCamera {
	static final int WIDTH = 640, HEIGHT = 480;

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		AtomicInteger frame = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			if (!"GET".equals(exchange.getRequestMethod())
					|| !"action=snapshot".equals(exchange.getRequestURI().getQuery())) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] jpeg = snapshot(frame.getAndIncrement());
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, jpeg.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(jpeg);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("camera stand-in: http://127.0.0.1:" + port + "/?action=snapshot");
	}

	static byte[] snapshot(int n) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(20, 60, 110));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(new Color(255, 190, 0));
		g.fillRect(n * 16 % (WIDTH - 80), (HEIGHT - 80) / 2, 80, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
