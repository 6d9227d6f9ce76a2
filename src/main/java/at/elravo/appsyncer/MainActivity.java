/*
 * Switches the content area between a login fragment and an app list fragment, and keeps the
 * action bar in step with it: the list gets three tabs and the items of R.menu.activity_main,
 * while the login gets neither. listFragment is null exactly while the login shows, and both the
 * menu and a finishing sync check it. A sync from the menu either reloads the list, shows its
 * error in a toast, or drops the stored credentials and returns to the login.
 */
package at.elravo.appsyncer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.data.AsyncTaskResult;
import at.elravo.appsyncer.data.PreferencesManager;
import at.elravo.appsyncer.fragments.ListAppsFragment;
import at.elravo.appsyncer.fragments.LoginFragment;
import at.elravo.appsyncer.model.AppInfo;
import at.elravo.appsyncer.tasks.SyncTask;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * The launcher activity: the login screen, then the app list with its three views as tabs.
 */
public class MainActivity extends SherlockFragmentActivity implements LoginFragment.OnLoginSuccessful, ActionBar.TabListener {
    /**
     * This array runs parallel to TABS: the tab at position i is tagged with STATES[i], so the
     * first tab filters by -1 (server only) and the last by 1 (synced), the same codes AppInfo
     * uses.
     */
    private static final int[] STATES = {-1, 0, 1};
    private static final int[] TABS = {R.string.on_server, R.string.on_device, R.string.synced};
    private ListAppsFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLogin();
    }

    private void showLogin() {
        // Cleared first so that the menu rebuilt below, and a sync that ends later, both see that
        // no list is shown.
        listFragment = null;
        getSupportActionBar().removeAllTabs();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        LoginFragment login = new LoginFragment();
        login.setCallback(this);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, login).commit();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoginSuccessful() {
        listFragment = new ListAppsFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, listFragment).commit();
        // Runs the replace at once instead of later on the main loop, so the list fragment is
        // attached before the tabs below start calling setDisplayedState on it.
        getSupportFragmentManager().executePendingTransactions();
        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for(int i = 0; i < TABS.length; ++i) {
            bar.addTab(bar.newTab().setText(TABS[i]).setTag(STATES[i]).setTabListener(this));
        }
        // Rebuilds the options menu, which now takes the list's items because listFragment is set.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        listFragment.setDisplayedState((Integer) tab.getTag());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(listFragment != null) {
            getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.sync) {
            return super.onOptionsItemSelected(item);
        }
        final PreferencesManager prefs = new PreferencesManager(getApplicationContext());
        new SyncTask((AppSyncer) getApplication(), prefs.getUserEmail(), prefs.getUserPassword()) {
            @Override
            protected void onPostExecute(AsyncTaskResult<List<AppInfo>> result) {
                // The list is reloaded only on success and only while it is still shown; if the
                // login screen has come back in the meantime, listFragment is null and nothing is
                // reloaded.
                if(result.hasException()) {
                    Toast.makeText(MainActivity.this, result.getException().getMessage(), Toast.LENGTH_LONG).show();
                } else if(listFragment != null) {
                    listFragment.reload();
                }
            }

            @Override
            protected void onFailedLogin() {
                // the backend refused the stored credentials; called on the task's thread
                prefs.clear();
                // The fragment switch has to run on the main thread, so it is posted there rather
                // than done on the task's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLogin();
                    }
                });
            }
        }.execute((Void) null);
        return true;
    }
}
