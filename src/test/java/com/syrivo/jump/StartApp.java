/*
 * Prints a flat outline of the app's launcher screen for a person to read and asserts nothing.
 * start resolves the launcher activity through the package manager, runs it through Robolectric's
 * full lifecycle and drains the main looper. It then hands the decor view to describe, which walks
 * the tree depth-first and adds one line for each visible view worth naming.
 */
package com.syrivo.jump;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syrivo.jump.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test run): starts the stand-in server, has
 * Robolectric launch the manifest's launcher activity on a fresh install and prints the screen.
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.ensureStarted();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs the messages the activity posted during setup, so text filled in by posted work
		// shows up in the report.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder report = new StringBuilder("Screen: " + screen.getClass().getName() + "\n");
		describe(screen.getWindow().getDecorView(), "  ", report);
		// Only the first activity this screen started is reported; null means it has started
		// nothing so far.
		Intent next = shadowOf(screen).getNextStartedActivity();
		report.append("Opens next: ").append(next == null ? "nothing yet" : next.getComponent().getClassName());
		System.out.println(report);
	}

	private static void describe(View view, String indent, StringBuilder report) {
		// An invisible view returns before the recursion below, so its whole subtree is left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's own resource package (top byte 0x7f) get a name; framework and
		// other ids leave id empty.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		// Buttons and edit fields are TextViews too; an empty TextView falls through and prints
		// only if it has an id.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			report.append(indent).append(view.getClass().getSimpleName()).append(id).append(": ")
					.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof AdapterView) {
			report.append(indent).append(view.getClass().getSimpleName()).append(id).append(": ")
					.append(((AdapterView<?>) view).getCount()).append(" items\n");
		} else if (!id.isEmpty()) {
			report.append(indent).append(view.getClass().getSimpleName()).append(id).append('\n');
		}
		// Children keep the same indent, so the report is flat; AdapterView rows are summed up as
		// a count above and not walked.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), indent, report);
			}
		}
	}
}
