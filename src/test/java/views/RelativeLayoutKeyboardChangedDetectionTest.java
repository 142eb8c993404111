/*
 * Feeds a series of layout heights to the view and records the keyboard events it reports. 800 to
 * 760 is a 40-pixel drop and reports nothing. 760 to 420 reports open with 420. Growing back to
 * 800 reports close.
 */
package views;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelativeLayoutKeyboardChangedDetectionTest
{
	@Test
	public void markedShrinkOpensAndGrowingBackCloses()
	{
		final ArrayList<String> events = new ArrayList<String>();
		RelativeLayoutKeyboardChangedDetection view = new RelativeLayoutKeyboardChangedDetection(RuntimeEnvironment.getApplication());
		view.setListener(new RelativeLayoutKeyboardChangedDetection.RelativeLayoutKeyboardChangedDetectionListener()
		{
			@Override
			public void RelativeLayoutKeyboardChangedDetection_KeyboardOpen(int space)
			{
				events.add("open " + space);
			}

			@Override
			public void RelativeLayoutKeyboardChangedDetection_KeyboardClose()
			{
				events.add("close");
			}
		});

		// The first layout sets the starting height that later changes are measured against.
		view.layout(0, 0, 480, 800);
		view.layout(0, 0, 480, 760); // a small change is no keyboard
		view.layout(0, 0, 480, 420);
		view.layout(0, 0, 480, 800);

		assertEquals("[open 420, close]", events.toString());
	}
}
