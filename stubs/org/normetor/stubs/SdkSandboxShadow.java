// Stand-in for the host (Robolectric): no intent is an SDK sandbox activity's. On SDK 35 the real
// check asks the package manager a call Robolectric lacks, so a tab's activity could not start.
package org.normetor.stubs;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class SdkSandboxShadow {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
