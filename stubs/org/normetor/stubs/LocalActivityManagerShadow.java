// Stand-in for the host (Robolectric): an activity that a LocalActivityManager (a tab) starts runs
// for real, and its getParent(), which Robolectric's ShadowActivity answers from its own field,
// gives the hosting activity as on a device. Its context reaches the same system services (alarms,
// notifications...) as the app's other activities, as on a device, where each is one for the app.
package org.normetor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {
	@RealObject LocalActivityManager real;

	@Implementation
	public Window startActivity(String id, Intent intent) {
		Lam lam = reflector(Lam.class, real);
		Window w = lam.startActivity(id, intent);
		Activity child = real.getActivity(id);
		((ShadowActivity) Shadow.extract(child)).setParent(lam.getParent());
		for (String f : new String[] {"mServiceCache", "mServiceInitializationStateArray"})
			ReflectionHelpers.setField(child.getBaseContext(), f, ReflectionHelpers.getField(lam.getParent().getBaseContext(), f));
		return w;
	}

	@ForType(LocalActivityManager.class)
	interface Lam {
		@Direct Window startActivity(String id, Intent intent);
		@Accessor("mParent") Activity getParent();
	}
}
