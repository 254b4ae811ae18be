package fm.webradio.mobile.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.util.ActivityLauncher;

/**
 * Sets the content view and title that each screen names, and opens the screens of the main menu
 * that the screen itself does not handle.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * These values are read in onCreate before the subclass's own onCreate code runs, so they must
     * not depend on state that code sets.
     */
    protected abstract int getTitleResId();

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before any subclass calls findViewById.
        setContentView(getLayoutResId());
        setTitle(getTitleResId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the item. Unmatched items go to super, so subclasses can handle
        // their own items.
        if (item.getItemId() == R.id.action_recordings) {
            ActivityLauncher.launchActivity(this, RecordingsActivity.class);
            return true;
        }
        if (item.getItemId() == R.id.action_alarm) {
            ActivityLauncher.launchActivity(this, AlarmActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
