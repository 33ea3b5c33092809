// Stand-in for androidx FragmentActivity: an android.app.Activity whose s() hands out the
// platform fragment manager in the FragmentManager stand-in.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager s() {
        return new FragmentManager(getFragmentManager());
    }
}
