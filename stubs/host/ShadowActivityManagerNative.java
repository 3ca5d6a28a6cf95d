/*
 * Host stand-in (Robolectric shadow) for the device's system activity manager: it holds the
 * system configuration; getConfiguration gives a copy, updateConfiguration keeps the new one and
 * applies it to the system resources. Robolectric's own gives a proxy that holds nothing.
 */
package host;

import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
public class ShadowActivityManagerNative {

	private static Configuration configuration;

	private static final IActivityManager activityManager = (IActivityManager) Proxy.newProxyInstance(
			IActivityManager.class.getClassLoader(), new Class<?>[] { IActivityManager.class }, (proxy, method, args) -> {
				if (configuration == null) {
					configuration = new Configuration(Resources.getSystem().getConfiguration());
				}
				switch (method.getName()) {
				case "getConfiguration":
					return new Configuration(configuration);
				case "updateConfiguration":
					configuration = new Configuration((Configuration) args[0]);
					Resources.getSystem().updateConfiguration(configuration, null);
					return true;
				default:
					throw new UnsupportedOperationException(method.getName());
				}
			});

	@Implementation
	protected static IActivityManager getDefault() {
		return activityManager;
	}

	@Resetter
	public static void reset() {
		configuration = null;
	}
}
