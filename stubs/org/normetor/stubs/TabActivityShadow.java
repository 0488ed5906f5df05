// Stand-in for the host (Robolectric): takes the place of Robolectric's fake ShadowTabActivity, so
// the real TabActivity code runs and builds its tabs on the layout's TabHost.
package org.normetor.stubs;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class TabActivityShadow extends ActivityGroupShadow {
}
