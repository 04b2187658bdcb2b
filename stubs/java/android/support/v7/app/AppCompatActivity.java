// Stand-in for the support library's AppCompatActivity: only the members this app calls, handed on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkActionBar = getActionBar();
        if (frameworkActionBar == null) {
            return null;
        }
        // Wrap again when setSupportActionBar has swapped the framework action bar.
        if (supportActionBar == null || supportActionBar.getFrameworkActionBar() != frameworkActionBar) {
            supportActionBar = new ActionBar(frameworkActionBar);
        }
        return supportActionBar;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // As in the support library, the custom hook is what subclasses override.
        return onRetainCustomNonConfigurationInstance();
    }
}
