// Stand-in for the support library's PreferenceFragmentCompat: an android.app.Fragment with the one abstract member this app overrides.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void a();
}
