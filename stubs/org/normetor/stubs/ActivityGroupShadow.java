// Stand-in for the host (Robolectric): takes the place of Robolectric's ShadowActivityGroup, so the
// real ActivityGroup code runs (its LocalActivityManager and getCurrentActivity).
package org.normetor.stubs;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ActivityGroupShadow extends ShadowActivity {
}
