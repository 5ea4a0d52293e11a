/*
 * Compresses image files in bulk through the HTTP shrink endpoint named by the api.url property.
 * main reads API keys and include/exclude patterns, then run walks the input tree and queues a
 * Task for each matching file that has no output yet, before starting worker threads. Each
 * TinyPngWork pops tasks and rotates keys through synchronized methods on the shared TinyPng
 * instance. It uploads the file and, on a 201 response, downloads the result from the Location
 * header into the mirrored output path. Workers exit once the queue or the key list is empty, and
 * run joins them all.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.bind.DatatypeConverter;

public class TinyPng
{
	/**
	 * Can be overridden with -Dapi.url on the command line; otherwise the default endpoint is
	 * used.
	 */
	private static final String API_URL = System.getProperty("api.url", "https://api.tinypng.com/shrink");

	/**
	 * Forwards every check to the platform default X509TrustManager, which it looks up again on
	 * each call; the isServerTrusted and isClientTrusted variants turn its exception into a
	 * boolean.
	 */
	public static class DelegatingTrustManager implements javax.net.ssl.TrustManager,
		javax.net.ssl.X509TrustManager
	{
		private static javax.net.ssl.X509TrustManager defaultTrustManager()
			throws java.security.cert.CertificateException
		{
			try
			{
				javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
					.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory fall back to the JDK's default trust store;
				// the first X509 manager it returns is used.
				tmf.init((java.security.KeyStore) null);
				for (javax.net.ssl.TrustManager t : tmf.getTrustManagers())
				{
					if (t instanceof javax.net.ssl.X509TrustManager) return (javax.net.ssl.X509TrustManager) t;
				}
			} catch (java.security.GeneralSecurityException e)
			{
				throw new java.security.cert.CertificateException(e);
			}
			throw new java.security.cert.CertificateException("no default X509TrustManager");
		}

		public java.security.cert.X509Certificate[] getAcceptedIssuers()
		{
			try
			{
				return defaultTrustManager().getAcceptedIssuers();
			} catch (java.security.cert.CertificateException e)
			{
				// If no default manager can be found, this reports no accepted issuers instead of
				// throwing.
				return new java.security.cert.X509Certificate[0];
			}
		}

		public boolean isServerTrusted(
			java.security.cert.X509Certificate[] certs)
		{
			if (certs == null || certs.length == 0) return false;
			try
			{
				// The authType is taken from the first certificate's key algorithm, for example
				// "RSA".
				defaultTrustManager().checkServerTrusted(certs,
					certs[0].getPublicKey().getAlgorithm());
				return true;
			} catch (java.security.cert.CertificateException e)
			{
				return false;
			}
		}

		public boolean isClientTrusted(
			java.security.cert.X509Certificate[] certs)
		{
			if (certs == null || certs.length == 0) return false;
			try
			{
				defaultTrustManager().checkClientTrusted(certs,
					certs[0].getPublicKey().getAlgorithm());
				return true;
			} catch (java.security.cert.CertificateException e)
			{
				return false;
			}
		}

		public void checkServerTrusted(
			java.security.cert.X509Certificate[] certs, String authType)
			throws java.security.cert.CertificateException
		{
			defaultTrustManager().checkServerTrusted(certs, authType);
		}

		public void checkClientTrusted(
			java.security.cert.X509Certificate[] certs, String authType)
			throws java.security.cert.CertificateException
		{
			defaultTrustManager().checkClientTrusted(certs, authType);
		}
	}

	/**
	 * Replaces the default socket factory for every HttpsURLConnection created afterwards in this
	 * JVM, so main calls it before run starts the workers.
	 */
	public static void InstallTrustManager() throws Exception
	{
		javax.net.ssl.TrustManager[] trustManagers = { new DelegatingTrustManager() };
		javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext
			.getInstance("SSL");
		sc.init(null, trustManagers, null);
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc
			.getSocketFactory());
	}

	public TinyPng(String inDir, String outDir, ArrayList<String> keys)
	{
		tasks = new ArrayList<Task>();
		indir = inDir;
		outdir = outDir;
		Random r = new Random();
		r.setSeed(System.currentTimeMillis());
		this.keys = keys;
		// The rotation starts at a random position in [0, size). nextInt throws
		// IllegalArgumentException on an empty list, and main rejects empty key files before this
		// point.
		index = r.nextInt(keys.size());
	}

	public synchronized void RemoveKey(String key)
	{
		keys.remove(key);
		// After a removal the index can equal the new size, and the modulo wraps it: keys [a,b,c]
		// with index 2, remove c, size 2 gives index 0. The empty case is skipped because % 0
		// would throw.
		if (!keys.isEmpty()) index %= keys.size();
	}

	public synchronized String GetKey()
	{
		if (keys.isEmpty()) return null;
		String key = keys.get(index);
		// Round robin: with 3 keys and index 2, this returns keys[2] and the index wraps to 0.
		index = (index + 1) % keys.size();
		return key;
	}

	// The pieces (split around '*') must occur in the name in this order
	public boolean is_accept(String name, String[] ps)
	{
		// The match is not anchored at either end. For pieces ["/img/", ".png"] and the name
		// "a/img/b.png", "/img/" is found at 1, the search moves to 6, and ".png" is found at 7,
		// giving true. The name "x.png.bak" also matches ".png".
		int index = 0;
		for (String p : ps)
		{
			if (p == null || p.length() == 0) continue;
			index = name.indexOf(p, index);
			if (index < 0) return false;
			index += p.length();
		}
		return true;
	}

	/**
	 * Both lists are filled on the first accept call and then reused, so later calls ignore the
	 * suffix list they are passed.
	 */
	private ArrayList<String[]> addpatterns = new ArrayList<String[]>();
	private ArrayList<String[]> delpatterns = new ArrayList<String[]>();

	public boolean accept(File file, ArrayList<String> suffixs,
		ArrayList<String[]> patterns)
	{
		if (patterns.size() == 0)
		{
			for (String suffix : suffixs)
			{
				// Backslashes are normalised so patterns match Windows paths. Leading or trailing
				// '*' produce empty pieces, which is_accept skips.
				String[] sx = suffix.replace("\\", "/").split("\\*");
				patterns.add(sx);
			}
		}
		// The pattern is matched against the whole path, including the input directory, not just
		// the file name.
		String name = file.getPath().replace("\\", "/");
		for (String[] sx : patterns)
		{
			if (is_accept(name, sx)) return true;
		}
		return false;
	}

	/**
	 * path is the directory relative to the input root, and it is null at the top level.
	 */
	public void check_file(File file, String path, ArrayList<String> addsuffixs,
		ArrayList<String> delsuffixs)
	{
		for (File f : file.listFiles())
		{
			if (f.isDirectory())
			{
				String dir = path;
				if (dir != null) dir = dir + File.separatorChar + f.getName();
				else dir = f.getName();
				check_file(f, dir, addsuffixs, delsuffixs);
			} else
			{
				// Exclusion is tested first, so a file matching both lists is skipped.
				if (accept(f, delsuffixs, delpatterns)) continue;
				if (!accept(f, addsuffixs, addpatterns)) continue;

				String fullpath = "";
				if (path == null) fullpath = outdir + File.separatorChar;
				else fullpath = outdir + File.separatorChar + path + File.separatorChar;
				File outf = new File(fullpath + f.getName());
				// Files that already have an output are skipped, so a rerun only processes what is
				// still missing.
				if (outf.exists() && outf.isFile()) continue;
				Task t = new Task();
				t.filename = f.getName();
				// With input dir "in", file in/a/b.png and output dir "out", inpath becomes
				// "in/a/" and outpath "out/a/"; both end with a separator for concatenation.
				t.inpath = file.getPath() + File.separatorChar;
				t.outpath = fullpath;
				tasks.add(t);
				System.out.println(t.filename + "   " + t.inpath + "  " + t.outpath);
			}
		}
	}

	public void run(int thread_cnt, ArrayList<String> addsuffixs,
		ArrayList<String> delsuffixs)
	{
		File inFile = new File(indir);
		if (!inFile.exists())
		{
			System.out.println("no input dir " + indir);
			return;
		}
		// The scan finishes before any thread starts, so after this only PushTask requeues add to
		// the list.
		check_file(inFile, null, addsuffixs, delsuffixs);
		System.out.println("check_file END");
		ArrayList<TinyPngWork> threads = new ArrayList<TinyPngWork>();
		// A thread_cnt of zero or less starts no workers, and run returns right after the scan.
		for (int i = 0; i < thread_cnt; i++)
		{
			TinyPngWork work = new TinyPngWork();
			work.start();
			Log("从线程运行 开始等待");
			threads.add(work);
		}
		for (TinyPngWork work : threads)
		{
			Log("主进程 开始等待");
			try
			{
				work.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		Log("主进程运行结束");
	}

	public synchronized void MakeDir(String path)
	{
		File file = new File(path);
		file.mkdirs();
	}

	public synchronized Task PopTask()
	{
		if(tasks.isEmpty()) return null;
		// Taking from the end makes the queue LIFO, so a requeued task is the next one popped.
		return tasks.remove(tasks.size() - 1);
	}

	public synchronized void PushTask(Task task)
	{
		tasks.add(task);
	}
	
	public class Task
	{
		public String inpath;
		public String outpath;
		public String filename;
	}
	
	public class TinyPngWork extends Thread
	{
		public void run()
		{
			// The loop ends when either the queue or the key list is empty. Each worker reaches
			// that state on its own.
			while (true)
			{
				Task task = PopTask();
				String key = GetKey();
				if(task == null || key == null) return;
				DoTask(key, task);
			}
		}
		
		public void DoTask(String key, Task task)
		{
			String input = task.inpath + task.filename;
			String output = task.outpath + task.filename;
			try
			{
				Log("处理 " + input);
				URL url = new URL(API_URL);
				HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
				// Basic auth with user "api" and the key as the password, Base64-encoded from
				// UTF-8 bytes.
				String userpass = "api:" + key;
				String basicAuth = "Basic "
					+ DatatypeConverter.printBase64Binary(userpass.getBytes("UTF-8"));
				connection.setRequestProperty("Authorization", basicAuth);
				// With output enabled, HttpURLConnection sends the request as a POST, and the file
				// bytes copied below form the body.
				connection.setDoOutput(true);
				OutputStream request = connection.getOutputStream();
				Log("开始上传" + "  " + input);
				Files.copy(Paths.get(input), request);

				Log("上传成功" + "  " + input);

				int err = connection.getResponseCode();
				if (err == 201)
				{
					// A 201 response carries the compressed image's URL in Location. The first
					// response is closed before a plain second connection, without Authorization,
					// fetches the image.
					String location = connection.getHeaderFields().get("Location").get(0);
					connection.getInputStream().close();
					connection = (HttpURLConnection) new URL(location).openConnection();
					InputStream response = connection.getInputStream();
					// MakeDir is synchronized so concurrent workers creating the same output tree
					// do not race.
					MakeDir(task.outpath);
					Log("开始下载" + "  " + output);
					// REPLACE_EXISTING overwrites a file that appeared after the scan.
					Files.copy(response, Paths.get(output), StandardCopyOption.REPLACE_EXISTING);
					response.close();
					Log("下载成功" + "  " + output);

					Log(input + " Compression success." + "  " + key);
				} else
				{
					String errmsg = connection.getResponseMessage();
					InputStream errbody = connection.getErrorStream();
					// The error stream can be null, in which case only the reason phrase is kept.
					if (errbody != null) errmsg += " " + new String(errbody.readAllBytes(), "UTF-8");
					Log("执行失败" + "  " + output);
					String out = input + " Compression failed." + "  " + key + "\n" + err + " " + errmsg;
					Log(out);

					// Only an error whose reason phrase or JSON error body contains TooManyRequests
					// retires the key and requeues the task. Any other failure, including an
					// IOException, drops the task.
					int fromIndex = errmsg.indexOf("\"error\":");
					if (fromIndex >= 0)
					{
						// 判断是否用完
						int endIndex = errmsg.indexOf("TooManyRequests", fromIndex);
						// TooManyRequests must appear after the "error": key, as in a body
						// containing "error":"TooManyRequests".
						if (endIndex >= 0)
						{
							Log("key:" + key + "这个月的次数已经用完");
							RemoveKey(key);
							// 重新排队
							PushTask(task);
						}
					}
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on the same monitor as the queue and key methods, so whole lines from workers
	 * don't interleave.
	 */
	public synchronized void Log(String message)
	{
		System.out.println(message);
	}
	
	/**
	 * Returns null on an I/O failure; main treats null and an empty list the same way.
	 */
	public static ArrayList<String> ReadKeys(File keyFile)
	{
		try
		{
			FileInputStream is = new FileInputStream(keyFile);
			InputStreamReader fr = new InputStreamReader(is);
			BufferedReader read = new BufferedReader(fr);
			ArrayList<String> keys = new ArrayList<String>();
			String line = "";
			while ((line = read.readLine()) != null)
			{
				// Lines are trimmed before empty ones are skipped, so a line of only spaces adds
				// no key.
				line = line.trim();
				if (line.length() > 0) keys.add(line);
			}
			is.close();
			return keys;
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 5)
		{
			System.out.println("please enter ThreadCnt, InputDir, OutputDir, KeysFile, Suffix");
			return;
		}
		ArrayList<String> addsuffixs = new ArrayList<String>();
		ArrayList<String> delsuffixs = new ArrayList<String>();
		File keyFile = new File(args[3]);
		if (!keyFile.exists() || !keyFile.isFile())
		{
			System.out.println("keys file " + keyFile + " is not a valid path");
			return;
		}
		ArrayList<String> keys = ReadKeys(keyFile);
		if (keys == null || keys.isEmpty())
		{
			System.out.println("keys file " + keyFile + " have no valid keys");
			return;
		}
		for (int i = 4; i < args.length; i++)
		{
			if(args[i].startsWith("+")) addsuffixs.add(args[i].substring(1));
			else if (args[i].startsWith("-")) delsuffixs.add(args[i].substring(1));
			else addsuffixs.add(args[i]);
		}
		// A non-numeric count throws NumberFormatException here, after the key file has already
		// been validated.
		int cnt = Integer.parseInt(args[0]);
		TinyPng tn = new TinyPng(args[1], args[2], keys);
		InstallTrustManager();
		tn.run(cnt, addsuffixs, delsuffixs);
	}

	private String indir;
	private String outdir;
	private ArrayList<String> keys;
	private int index;
	private ArrayList<Task> tasks;
}
