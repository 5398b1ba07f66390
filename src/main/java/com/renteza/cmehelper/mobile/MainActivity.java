/*
 * Ties one OtaUpdateManager, built over the default shared preferences, to the activity lifecycle:
 * onCreate starts a check with false and the menu item starts one with true, which the tests show
 * differ in whether failures and "up to date" results are reported to the user.
 */
package com.renteza.cmehelper.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher activity. It runs the automatic update check on start, offers a manual check in the
 * options menu and finishes a pending install when the user comes back from settings.
 */
public final class MainActivity extends Activity {
    private static final int CHECK_UPDATE_ITEM = 1;

    /**
     * Package-private and assigned only in onCreate, so onResume, which always follows onCreate,
     * never sees null; the tests read it to reach the manager's executor.
     */
    OtaUpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateManager = new OtaUpdateManager(this, PreferenceManager.getDefaultSharedPreferences(this));
        updateManager.checkForUpdate(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateManager.resumePendingInstall();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, CHECK_UPDATE_ITEM, Menu.NONE, "检查更新");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == CHECK_UPDATE_ITEM) {
            updateManager.checkForUpdate(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
