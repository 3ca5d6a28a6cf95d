/*
 * Host stand-in (Robolectric shadows): replace Robolectric's own TabHost and TabHost.TabSpec
 * shadows, which skip the real tab code, so that the framework's TabHost code runs.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}
}
