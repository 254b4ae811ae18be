/*
 * Opens RadioActivity, follows its menu items to settings, about and share, and checks each
 * resulting screen or intent. openFromMenu clicks an item, takes the intent Robolectric recorded,
 * asserts its target class and builds that screen from it. The settings test picks a favourites
 * column count in a list dialog, then builds a fresh RadioActivity to see its grid use the count.
 * The about test checks the labels and the intents its two buttons start, and the share test
 * inspects the chooser.
 */
package fm.webradio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.activity.AboutActivity;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutShareTest {

    private static <T extends Activity> T openFromMenu(RadioActivity activity, int itemId, Class<T> screen) {
        shadowOf(activity).clickMenuItem(itemId);
        // getNextStartedActivity removes the next recorded start from Robolectric's queue, so each
        // click is matched to its own intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void chosenColumnCountReachesTheFavoritesGrid() {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        SettingsActivity settings = openFromMenu(activity, R.id.action_settings, SettingsActivity.class);
        TestHost.idle(100);

        ListView preferences = settings.findViewById(android.R.id.list);
        // The first preference row opens a choice dialog. clickOnItem(2) picks the third choice,
        // which is stored as the string "4".
        preferences.performItemClick(preferences.getChildAt(0), 0, 0);
        TestHost.idle(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestHost.idle(100);
        // The value is saved as a string in the default shared preferences under
        // settings_display_favorites_columns.
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(settings).getString("settings_display_favorites_columns", null));

        // A new activity is built because the test expects the grid to take the column count when
        // the activity is created.
        RadioActivity restarted = Robolectric.buildActivity(RadioActivity.class).setup().get();
        TestHost.idle(100);
        RecyclerView grid = restarted.findViewById(R.id.recycler_view);
        // The grid's span count must equal the stored number.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aboutShowsNameAndVersionAndOpensStoreAndFeedback() {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        AboutActivity about = openFromMenu(activity, R.id.action_about, AboutActivity.class);

        assertEquals("Radio", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_rate).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must end with the package id as its id query parameter.
        assertTrue(store.getDataString().endsWith("?id=com.myradio.app.syria"));
        about.findViewById(R.id.about_feedback).performClick();
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Feedback uses a SENDTO intent with a mailto URI, which targets mail apps.
        assertEquals("mailto", feedback.getData().getScheme());
    }

    @Test
    public void shareOffersTheAppsSharingText() {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT. Its text must contain
        // both the app name and the package id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Radio"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.myradio.app.syria"));
    }
}
