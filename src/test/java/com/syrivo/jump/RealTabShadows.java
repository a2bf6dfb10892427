/*
 * Three empty Robolectric shadows, each bound to its framework class by @Implements.
 */
package com.syrivo.jump;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, TabHost and TabSpec keep tabs in lists of their own,
 * apart from the layout that MainActivity sets and styles. These empty shadows take their place
 * (robolectric.properties), so the real framework classes run.
 */
@SuppressWarnings("deprecation")
public class RealTabShadows {

	/**
	 * Extends ShadowActivityGroup, keeping Robolectric's shadow for ActivityGroup, the superclass
	 * of TabActivity.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/**
	 * Extends ShadowViewGroup, so the ViewGroup shadow behaviour that TabHost inherits still
	 * applies.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
