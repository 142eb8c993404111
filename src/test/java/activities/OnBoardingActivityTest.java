/*
 * Walks the two-page intro. Next shows page 2 and swaps the Next button for Start, back returns to
 * page 1 without closing the screen, and Start opens the login screen and finishes the intro.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import infinit.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest
{
	@Test
	public void nextShowsPageTwoBackReturnsStartOpensLogin() throws Exception
	{
		OnBoardingActivity intro = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
		Fragment page1 = intro.getFragmentManager().findFragmentById(R.id.fragmentPage1);
		Fragment page2 = intro.getFragmentManager().findFragmentById(R.id.fragmentPage2);
		View next = intro.findViewById(R.id.btnNext), start = intro.findViewById(R.id.btnStart);
		// On launch only page 1 is shown, with the intro text.
		assertTrue(page1.getView().isShown());
		assertFalse(page2.getView().isShown());
		assertEquals("Send files of any size to anyone", ((TextView) page1.getView().findViewById(R.id.pageText)).getText().toString());

		next.performClick();
		// Gives the page switch 500 ms to run before visibility is checked; the same pause follows
		// each navigation below.
		TestSupport.pass(500);
		assertTrue(page2.getView().isShown());
		assertFalse(page1.getView().isShown());
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());

		// Back on page 2 goes to page 1 instead of finishing, and the buttons swap back.
		intro.onBackPressed();
		TestSupport.pass(500);
		assertTrue(page1.getView().isShown());
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.INVISIBLE, start.getVisibility());
		assertFalse(intro.isFinishing());

		next.performClick();
		TestSupport.pass(500);
		start.performClick();
		// From page 2, Start must open LoginSignupActivity and finish the intro.
		TestSupport.next(LoginSignupActivity.class);
		assertTrue(intro.isFinishing());
	}
}
