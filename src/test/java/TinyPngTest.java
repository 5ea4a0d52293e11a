/*
 * Runs TinyPng against a local HTTP server that is started as its own JVM from
 * stubs/ShrinkServer.java and reached through the api.url system property. Helpers write key files
 * and sample files into a JUnit temporary folder and call TinyPng.main with a thread count, input
 * and output folders, a key file and a "*.png" pattern. The tests check four things: which files
 * check_file queues, that compressed PNGs keep their relative paths and sizes, that a used-up key
 * gives way to the next one, and that bad arguments print their messages. All tests share one
 * PORT, so each server has to stop before the next test starts one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TinyPngTest
{
	// API_URL is read once, when TinyPng is first used, so the stand-in's address is set before.
	private static final int PORT = freePort();
	static
	{
		System.setProperty("api.url", "http://127.0.0.1:" + PORT + "/shrink");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;

	/**
	 * Binding port 0 lets the OS choose a free port, and closing the socket on return leaves that
	 * port free for the server to bind.
	 */
	private static int freePort()
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Files.write ends every given string with a line separator, so lines("") gives a file with
	 * one empty line rather than an empty file.
	 */
	private File lines(String... lines) throws IOException
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	/** Starts stubs/ShrinkServer.java on PORT and waits until it listens. */
	private void startServer(int perKey, String... keys) throws IOException
	{
		// Uses the running JDK's source launcher, with a path relative to the working directory,
		// and passes the port, the key file and the per-key limit. Error output is merged so the
		// loop below reads both streams.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"stubs/ShrinkServer.java", "" + PORT, lines(keys).getPath(), "" + perKey)
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The server prints "listening" only after start(). If it exits first, readLine returns
		// null and contains throws, so the test fails instead of waiting forever.
		for (String line; !(line = out.readLine()).contains("listening");)
			System.out.println(line);
	}

	@After
	public void stopServer() throws InterruptedException
	{
		// The next test's stand-in binds the same port, so this one must be gone first.
		if (server == null) return;
		server.destroy();
		server.waitFor();
	}

	private void compress(File in, File out, String... keys) throws Exception
	{
		TinyPng.main(new String[] { "2", in.getPath(), out.getPath(), lines(keys).getPath(), "*.png" });
	}

	private static void writePng(File dir, String path, int width, int height) throws IOException
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				img.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | (x + y) % 256);
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	private static File touch(File dir, String path) throws IOException
	{
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		// A single byte is not a valid image, so these files only serve tests where names and
		// paths matter.
		Files.write(f.toPath(), new byte[] { 1 });
		return f;
	}

	@Test
	public void checkFileQueuesIncludedFilesThatHaveNoOutputYet() throws IOException
	{
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		touch(in, "a.png");
		touch(in, "sub/b.png");
		touch(in, "sub/c.txt");
		touch(in, "skip/d.png");
		touch(in, "done.png");
		touch(out, "done.png");
		TinyPng tn = new TinyPng(in.getPath(), out.getPath(), new ArrayList<String>(Arrays.asList("k")));
		// Of the five inputs, c.txt misses the pattern, skip/d.png sits under the excluded "skip/"
		// and done.png already has an output. That leaves only a.png and sub/b.png.
		tn.check_file(in, null, new ArrayList<String>(Arrays.asList("*.png")),
			new ArrayList<String>(Arrays.asList("skip/")));

		TreeSet<String> queued = new TreeSet<String>();
		// Drains the queue until PopTask gives null. The TreeSet makes the comparison ignore queue
		// order.
		for (TinyPng.Task t; (t = tn.PopTask()) != null;)
			queued.add(t.inpath + t.filename + " -> " + t.outpath + t.filename);
		String sep = File.separator;
		assertEquals(new TreeSet<String>(Arrays.asList(
			in + sep + "a.png -> " + out + sep + "a.png",
			in + sep + "sub" + sep + "b.png -> " + out + sep + "sub" + sep + "b.png")), queued);
	}

	@Test
	public void compressesAFolderIntoTheSameRelativePaths() throws Exception
	{
		startServer(10, "key");
		File in = tmp.newFolder("in");
		// The output folder is not created here, so main must create it and its sub folder.
		File out = new File(tmp.getRoot(), "out");
		writePng(in, "a.png", 40, 30);
		writePng(in, "sub/b.png", 20, 50);
		touch(in, "notes.txt");
		compress(in, out, "key");

		for (String[] f : new String[][] { { "a.png", "40", "30" }, { "sub/b.png", "20", "50" } })
		{
			BufferedImage img = ImageIO.read(new File(out, f[0]));
			assertNotNull(f[0], img);
			// The server redraws each image at its own width and height, so matching sizes show
			// that each output came from the right input.
			assertEquals(f[0], f[1] + "x" + f[2], img.getWidth() + "x" + img.getHeight());
		}
		assertFalse(new File(out, "notes.txt").exists());
	}

	@Test
	public void retiresAUsedUpKeyAndQueuesItsFileAgain() throws Exception
	{
		startServer(2, "spent", "good");
		File in = tmp.newFolder("in");
		writePng(in, "a.png", 10, 10);
		writePng(in, "b.png", 10, 10);
		// With a limit of 2 per key, this run spends both of "spent"'s compressions on the two
		// images.
		compress(in, tmp.newFolder("first"), "spent");

		File out = new File(tmp.getRoot(), "out");
		// Every "spent" request is now refused with 429, so both files can reach out only if
		// TinyPng falls back to "good".
		compress(in, out, "spent", "good");
		assertEquals(new TreeSet<String>(Arrays.asList("a.png", "b.png")),
			new TreeSet<String>(Arrays.asList(out.list())));
	}

	private static String mainPrints(String... args) throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			TinyPng.main(args);
		} finally
		{
			// Restored in finally so later tests still print even if main throws.
			System.setOut(stdout);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void refusesBadInputWithItsMessage() throws Exception
	{
		// Only four arguments, so the file pattern is missing.
		assertTrue(mainPrints("2", "in", "out", "keys").contains("please enter ThreadCnt"));
		String missing = new File(tmp.getRoot(), "none.txt").getPath();
		assertTrue(mainPrints("2", "in", "out", missing, "*.png").contains("is not a valid path"));

		String blank = lines("", "   ", "\t ").getPath();
		// Blank and whitespace-only lines must not count as keys.
		assertTrue(mainPrints("2", "in", "out", blank, "*.png").contains("have no valid keys"));

		String noDir = new File(tmp.getRoot(), "nodir").getPath();
		String keys = lines("key").getPath();
		assertTrue(mainPrints("2", noDir, "out", keys, "*.png").contains("no input dir " + noDir));
	}
}
