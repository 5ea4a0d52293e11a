// Stand-in for the compression web API that TinyPng's API_URL names, which these machines cannot
// reach. It runs on loopback, on the JDK alone:
//     java stubs/ShrinkServer.java <port> <keys file> <compressions per key>
// POST /shrink takes an image, authenticated by Basic "api:<key>", redraws it into a 256-colour
// palette PNG and answers 201 with the result's Location; GET /output/<n> serves that result.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ShrinkServer
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		Set<String> keys = new HashSet<String>();
		for (String line : Files.readAllLines(Paths.get(args[1])))
		{
			if (!line.trim().isEmpty()) keys.add(line.trim());
		}
		int limit = Integer.parseInt(args[2]);
		Map<String, Integer> uses = new HashMap<String, Integer>();
		Map<String, byte[]> outputs = new ConcurrentHashMap<String, byte[]>();
		AtomicInteger next = new AtomicInteger();

		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/shrink", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String userpass = auth != null && auth.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
			String key = userpass.startsWith("api:") ? userpass.substring(4) : null;
			if (!keys.contains(key))
			{
				error(ex, 401, "Unauthorized", "Credentials are invalid.");
				return;
			}
			BufferedImage in;
			try
			{
				in = ImageIO.read(ex.getRequestBody());
			} catch (IOException e)
			{
				in = null;
			}
			boolean spent;
			synchronized (uses)
			{
				spent = uses.getOrDefault(key, 0) >= limit;
				if (!spent && in != null) uses.merge(key, 1, Integer::sum);
			}
			if (spent)
			{
				error(ex, 429, "TooManyRequests", "Your monthly limit has been exceeded.");
				return;
			}
			if (in == null)
			{
				error(ex, 400, "BadSignature", "Input is not a readable image.");
				return;
			}
			BufferedImage palette = new BufferedImage(in.getWidth(), in.getHeight(),
				BufferedImage.TYPE_BYTE_INDEXED);
			Graphics2D g = palette.createGraphics();
			g.drawImage(in, 0, 0, null);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(palette, "png", png);
			String n = String.valueOf(next.getAndIncrement());
			outputs.put(n, png.toByteArray());
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/output/" + n);
			ex.sendResponseHeaders(201, -1);
			ex.close();
		});
		server.createContext("/output/", ex -> {
			byte[] png = outputs.get(ex.getRequestURI().getPath().substring("/output/".length()));
			if (png == null)
			{
				error(ex, 404, "NotFound", "No such output.");
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "image/png");
			send(ex, 200, png);
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ShrinkServer listening on 127.0.0.1:" + port);
	}

	static void error(HttpExchange ex, int status, String error, String message) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, status, ("{\"error\":\"" + error + "\",\"message\":\"" + message + "\"}")
			.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}
}
