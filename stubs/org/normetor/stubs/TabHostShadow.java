// Stand-in for the host (Robolectric): takes the place of Robolectric's fake ShadowTabHost and its
// TabSpec, so the real TabHost code runs and a tab whose content is an Intent starts its activity.
package org.normetor.stubs;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
