/*
 * Checks how FileInfinit chooses its type. The type comes from the extension of the name, an
 * existing directory at the data path takes precedence over it, and a type set explicitly takes
 * precedence over the name.
 */
package classes;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileInfinitTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a FileInfinit with nothing but a name, so getType can only go by that name.
	 */
	private static FileInfinit.TYPE typeOf(String name)
	{
		FileInfinit file = new FileInfinit();
		file.setName(name);
		return file.getType();
	}

	@Test
	public void typeFollowsTheExtension()
	{
		// Upper-case JPG still gives PICTURE, so the extension is expected to match regardless of
		// case.
		assertEquals(FileInfinit.TYPE.PICTURE, typeOf("holiday.JPG"));
		assertEquals(FileInfinit.TYPE.VIDEO, typeOf("clip.mp4"));
		assertEquals(FileInfinit.TYPE.AUDIO, typeOf("song.mp3"));
		// A double extension such as .tar.gz is still expected to count as an archive.
		assertEquals(FileInfinit.TYPE.ARCHIVE, typeOf("backup.tar.gz"));
		assertEquals(FileInfinit.TYPE.ILLUSTRATOR, typeOf("logo.ai"));
		assertEquals(FileInfinit.TYPE.PSD, typeOf("layers.psd"));
		assertEquals(FileInfinit.TYPE.SKETCH, typeOf("screen.sketch"));
		assertEquals(FileInfinit.TYPE.PPT, typeOf("talk.pptx"));
		assertEquals(FileInfinit.TYPE.DOCUMENT, typeOf("report.pdf"));
		// Both a known document extension and a name with no extension at all fall back to
		// DOCUMENT.
		assertEquals(FileInfinit.TYPE.DOCUMENT, typeOf("README"));
	}

	@Test
	public void existingDirectoryIsADirectoryWhateverItsName() throws Exception
	{
		FileInfinit file = new FileInfinit();
		file.setName("photos.jpg");
		// The folder has a picture-like name, so getting DIRECTORY shows the directory check beats
		// the extension.
		file.setPathData(folder.newFolder("photos.jpg").getAbsolutePath());

		assertEquals(FileInfinit.TYPE.DIRECTORY, file.getType());
	}

	@Test
	public void explicitTypeWins()
	{
		FileInfinit file = new FileInfinit();
		file.setName("How To Send To Self");
		file.setType(FileInfinit.TYPE.VIDEO);

		assertEquals(FileInfinit.TYPE.VIDEO, file.getType());
	}
}
