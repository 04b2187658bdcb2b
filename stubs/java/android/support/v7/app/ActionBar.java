// Stand-in for the support library's ActionBar: only the members this app calls, handed on to android.app.ActionBar.
package android.support.v7.app;

// Mapping of the short names: a()=show(), b()=setDisplayShowTitleEnabled(true), c(boolean)=setDisplayUseLogoEnabled, a(boolean)=setDisplayHomeAsUpEnabled, b(boolean)=setHomeButtonEnabled, a(CharSequence)=setTitle.
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    android.app.ActionBar getFrameworkActionBar() {
        return actionBar;
    }

    public void a() {
        actionBar.show();
    }

    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean useLogo) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }

    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}
