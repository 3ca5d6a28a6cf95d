/*
 * Host stand-in (Robolectric shadow): replaces Robolectric's own TabActivity shadow, whose
 * getTabHost returns a bare new TabHost, so that the framework's TabActivity code runs.
 */
package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}
