/*
 * Checks that App.EncryptPassword returns text that does not contain its input, that
 * App.DecryptPassword turns it back, and that decrypting a string it did not make fails.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AppTest
{
	@Test
	public void encryptedPasswordIsUnreadableAndDecryptsBack() throws Exception
	{
		String encrypted = App.EncryptPassword("my secret");

		assertFalse(encrypted.contains("my secret"));
		assertEquals("my secret", App.DecryptPassword(encrypted));
	}

	@Test(expected = Exception.class)
	public void stringNotMadeByEncryptIsRefused() throws Exception
	{
		// The argument is Base64 text that EncryptPassword did not produce; the test passes on any
		// exception.
		App.DecryptPassword("bXzhl9ToapL2XWA8cBTpw6TtBA7yxtdeeMJqQIvkriV=");
	}
}
