/*
 * The start (host stand-in for the Android launcher): finds the launcher activity in the
 * manifest, starts it on Robolectric and prints the texts the screen shows. Run it by name:
 * mvn -q test -Dtest=Launcher
 */
package host;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("== " + activity.getTitle() + " (" + main.getSimpleName() + ")");
		print(activity.getWindow().getDecorView(), "tabs: ");
		if (activity instanceof TabActivity) {
			Activity tab = ((TabActivity) activity).getLocalActivityManager().getCurrentActivity();
			System.out.println("== current tab: " + tab.getClass().getSimpleName());
			print(tab.getWindow().getDecorView(), "");
		}
	}

	private static void print(View view, String prefix) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println(prefix + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), prefix);
			}
		}
	}
}
