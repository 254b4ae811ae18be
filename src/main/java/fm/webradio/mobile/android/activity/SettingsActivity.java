/*
 * Hosts a PreferenceFragment that builds its screen from the settings XML resource.
 */
package fm.webradio.mobile.android.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.myradio.app.syria.R;

/**
 * The settings, kept in the default SharedPreferences.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected int getTitleResId() {
        return R.string.settings_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation, the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    /**
     * Static, so the system can recreate it without an enclosing activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
