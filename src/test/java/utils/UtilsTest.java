/*
 * Tests two file helpers. sizeToString picks the largest 1024-based unit and prints one decimal
 * above bytes, for example 1536 / 1024 = 1.5 KB. fileSize counts a directory recursively: 100 +
 * 250 = 350.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(File file, int bytes) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
	}

	@Test
	public void sizeToStringPicksTheUnit()
	{
		assertEquals("512 B", Utils.sizeToString(512));
		assertEquals("1.5 KB", Utils.sizeToString(1536));
		assertEquals("3.2 MB", Utils.sizeToString(3355443));
		assertEquals("1.1 GB", Utils.sizeToString(1181116006L));
	}

	@Test
	public void fileSizeOfADirectorySumsItsContent() throws Exception
	{
		File root = folder.newFolder("root");
		File sub = new File(root, "sub");
		sub.mkdir();
		// One file at the top level and one in a subfolder, so the sum is only right if subfolders
		// are counted.
		write(new File(root, "a"), 100);
		write(new File(sub, "b"), 250);

		assertEquals(350, Utils.fileSize(root));
	}
}
