/*
 * Host stand-in (Robolectric shadow) for the device's system activity manager: the system
 * resources hold the system configuration; getConfiguration gives a copy of it, and
 * updateConfiguration applies the new one to them. Robolectric's own gives a proxy that holds
 * nothing.
 */
package host;

import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
public class ShadowActivityManagerNative {

	private static final IActivityManager activityManager = (IActivityManager) Proxy.newProxyInstance(
			IActivityManager.class.getClassLoader(), new Class<?>[] { IActivityManager.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getConfiguration":
					return new Configuration(Resources.getSystem().getConfiguration());
				case "updateConfiguration":
					Resources.getSystem().updateConfiguration((Configuration) args[0], null);
					return true;
				default:
					// Any other call throws, whereas the real activity manager serves every
					// method.
					throw new UnsupportedOperationException(method.getName());
				}
			});

	@Implementation
	protected static IActivityManager getDefault() {
		return activityManager;
	}
}
