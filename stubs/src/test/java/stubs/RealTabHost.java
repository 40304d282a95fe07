// Host part for Robolectric: its own TabHost shadow shows no tab headers and never hides the pages of the other tabs; these empty shadows let the real TabHost run, as on a device.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
