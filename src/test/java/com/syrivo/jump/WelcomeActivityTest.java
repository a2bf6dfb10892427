/*
 * Runs WelcomeActivity twice in one test, as a first start and a second start; what the first run
 * stores is still there for the second.
 */
package com.syrivo.jump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Gallery;

import com.syrivo.jump.activity.others.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void firstStartShowsTheGuideWhoseLastPageOpensLoginOnce() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Gallery guide = (Gallery) welcome.findViewById(R.id.gallery);
		assertEquals(4, guide.getCount());

		// Page 2 of 4 is not the last, so clicking it starts nothing.
		guide.performItemClick(null, 2, 2);
		assertNull(shadowOf(welcome).getNextStartedActivity());
		// Only the last page, position 3, opens login and finishes the welcome screen.
		guide.performItemClick(null, 3, 3);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// The next start skips the guide: with no user on the phone it goes to the login screen.
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// With no gallery in the second layout, the guide was skipped.
		assertNull(again.findViewById(R.id.gallery));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
