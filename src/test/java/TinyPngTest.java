import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TinyPngTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File touch(File dir, String path) throws IOException
	{
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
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
		tn.check_file(in, null, new ArrayList<String>(Arrays.asList("*.png")),
			new ArrayList<String>(Arrays.asList("skip/")));

		TreeSet<String> queued = new TreeSet<String>();
		for (TinyPng.Task t; (t = tn.PopTask()) != null;)
			queued.add(t.inpath + t.filename + " -> " + t.outpath + t.filename);
		String sep = File.separator;
		assertEquals(new TreeSet<String>(Arrays.asList(
			in + sep + "a.png -> " + out + sep + "a.png",
			in + sep + "sub" + sep + "b.png -> " + out + sep + "sub" + sep + "b.png")), queued);
	}
}
