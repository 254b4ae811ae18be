/*
 * Robolectric tests that drive RadioActivity through its refresh action, search box, favorite
 * star, drag reordering and an offline refresh, and that call RadioDatabase, RadioListLoadTask and
 * RadioItemList directly. Before each test the local station server and signing certificate are
 * set up. The UI tests build the activity, refresh it, then run the paused main looper so the
 * results reach the views. TestHost.idle and idleUntil advance that looper and sleep briefly so
 * background threads can finish. Row names are read from the RecyclerView's attached child views,
 * so only rows that are laid out are seen.
 */
package fm.webradio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.myradio.app.syria.R;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.adapter.RadioItemList;
import fm.webradio.mobile.android.adapter.RadioListAdapter;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.recording.AlarmPreferences;
import fm.webradio.mobile.android.recording.RadioDatabase;
import fm.webradio.mobile.android.task.RadioListLoadTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    /**
     * The application context that the database calls below use, so they see the same stored
     * stations as the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        TestHost.startHost();
    }

    /**
     * setup() must run first so the options menu exists before the refresh click. The wait ends on
     * the success toast or fails after 20 s. The extra 500 ms lets the adapter's update reach the
     * rows.
     */
    private static RadioActivity refreshedActivity(ActivityController<RadioActivity> controller) {
        RadioActivity activity = controller.setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestHost.idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.app_radios_update_done_ok)));
        TestHost.idle(500);
        return activity;
    }

    /**
     * Reads getChildAt rather than the adapter, so it gives the names of attached row views in
     * screen order, not every item in the data.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * The stream URL points at the local server's /stream/<number> path. The sync test uses state
     * 0 for a station that sync should delete.
     */
    private static Radio radio(int number, String name, int position, int state) {
        return new Radio(number, name, "logo" + number, "http://localhost:8765/stream/" + number, position, state);
    }

    @Test
    public void refreshFillsTheListFromTheBackendWithoutRemovedStations() {
        RadioActivity activity = refreshedActivity(Robolectric.buildActivity(RadioActivity.class));

        // Expects the rows on screen and the stored stations both to number four after a refresh.
        assertEquals(Arrays.asList("Tone FM One", "Classic Tones", "Night Jazz (offline)", "News Talk 24"),
                names(activity.findViewById(R.id.all_radios_recycler_view)));
        assertEquals(4, RadioDatabase.INSTANCE.getAllRadios(context).size());
    }

    @Test
    public void searchFiltersTheListByNameIgnoringCase() {
        RadioActivity activity = refreshedActivity(Robolectric.buildActivity(RadioActivity.class));
        Toolbar actionBar = activity.findViewById(R.id.action_bar);
        SearchView searchView = (SearchView) actionBar.getMenu().findItem(R.id.action_search).getActionView();

        // Passing false sets the text without submitting, so this tests filtering as the user
        // types. "TONE" matches "Tone FM One" and "Classic Tones" ignoring case and drops the
        // other two.
        searchView.setQuery("TONE", false);
        TestHost.idle(500);

        assertEquals(Arrays.asList("Tone FM One", "Classic Tones"), names(activity.findViewById(R.id.all_radios_recycler_view)));
    }

    @Test
    public void starAddsTheStationToFavoritesWithoutPlayingIt() {
        RadioActivity activity = refreshedActivity(Robolectric.buildActivity(RadioActivity.class));
        RecyclerView list = activity.findViewById(R.id.all_radios_recycler_view);

        // Row 1 is "Classic Tones" in the refreshed order. The later asserts check that the star
        // stores it as a favorite and shows it in the favorites list, hides the empty message, and
        // starts no playback or slider title.
        list.getChildAt(1).findViewById(R.id.favorite).performClick();
        TestHost.idle(500);

        assertTrue(RadioDatabase.INSTANCE.getAllRadios(context).get(1).isFavorite());
        assertEquals(Arrays.asList("Classic Tones"), names(activity.findViewById(R.id.recycler_view)));
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
        // radioService binds with BIND_AUTO_CREATE and waits until the connection gives the
        // service.
        assertFalse(TestHost.radioService().isPlaying());
        assertEquals("", ((TextView) activity.findViewById(R.id.sliderRadioName)).getText().toString());
    }

    @Test
    public void dragOrderIsSavedAndComesBackAtTheNextStart() throws Exception {
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class);
        RadioActivity activity = refreshedActivity(controller);
        RecyclerView list = activity.findViewById(R.id.all_radios_recycler_view);

        // What the drag manager does for a long press moved down past two rows (a touch-driven drag
        // never settles under Robolectric's paused looper): the adapter moves, the listener is told.
        Field manager = list.getAdapter().getClass().getDeclaredField("mDragDropManager");
        // getDeclaredField searches only the adapter's own class, not its superclasses, so this
        // depends on that exact class declaring mDragDropManager.
        manager.setAccessible(true);
        RecyclerViewDragDropManager.OnItemDragEventListener listener =
                ((RecyclerViewDragDropManager) manager.get(list.getAdapter())).getOnItemDragEventListener();
        // The calls follow a real drag's order: started, adapter move, finished with result true.
        // The listener is where the new order gets saved.
        listener.onItemDragStarted(0);
        // As in radioItemListMovesAndSwaps, moving index 0 to 2 turns A,B,C,D into B,C,A,D, so the
        // first station, "Tone FM One", ends up third.
        WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), RadioListAdapter.class).onMoveItem(0, 2);
        listener.onItemDragFinished(0, 2, true);
        TestHost.idle(500);
        List<String> dragged = names(list);
        assertEquals("Tone FM One", dragged.get(2));

        // The first activity is destroyed and a new one is built, so the order shown next must
        // come from saved data. The 1000 ms gives the save time to finish.
        controller.pause().stop().destroy();
        TestHost.idle(1000);
        RadioActivity restarted = Robolectric.buildActivity(RadioActivity.class).setup().get();
        TestHost.idle(500);

        RecyclerView restartedList = restarted.findViewById(R.id.all_radios_recycler_view);
        assertEquals(dragged, names(restartedList));
        // The unavailable sign stays with the state-2 station, now second; the third row has none.
        assertEquals(Arrays.asList("Night Jazz (offline)"), unavailable(restartedList));
        // After the drag, row 1 holds the station with the error sign. Clicking that sign must
        // show the unavailable toast.
        restartedList.getChildAt(1).findViewById(R.id.error).performClick();
        assertTrue(ShadowToast.showedToast(restarted.getString(R.string.app_radio_unavailable)));
    }

    /**
     * Walks from the last index down, so removing an entry never shifts the indexes still to be
     * checked. This works because the names and the child views share indexes.
     */
    private static List<String> unavailable(RecyclerView list) {
        List<String> names = names(list);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (list.getChildAt(i).findViewById(R.id.error).getVisibility() != View.VISIBLE) {
                names.remove(i);
            }
        }
        return names;
    }

    @Test
    public void withoutNetworkTheUpdateFailsAndStopsRefreshing() {
        // With no active network the app should treat the refresh as a connection failure.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();

        // refreshedActivity is not used here because it waits for the success toast, which never
        // comes. Both failure toasts are expected, and the swipe spinner must be stopped.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestHost.idle(500);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_connection_error)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_radios_update_done_ko)));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.mainContainer)).isRefreshing());
    }

    @Test
    public void syncKeepsFavoriteAndPositionAddsNewAndRemovesStateZero() {
        // Stored first as a favorite at position 7. Sync then sends number 1 with a new name and
        // position 0. Number 5 comes back with state 0 and number 2 is new. Expected result: two
        // rows, number 1 keeping its favorite and position 7 but taking the new name, plus
        // "Added".
        Radio kept = radio(1, "Old name", 7, 1);
        kept.setFavorite(true);
        RadioDatabase database = (RadioDatabase) RadioDatabase.INSTANCE;
        database.saveRadios(context, Arrays.asList(kept, radio(5, "Gone", 4, 1)));

        database.syncRadios(context, Arrays.asList(radio(1, "New name", 0, 1), radio(2, "Added", 1, 1), radio(5, "Gone", 4, 0)));

        List<Radio> radios = database.getAllRadios(context);
        assertEquals(2, radios.size());
        assertEquals("New name", radios.get(0).getName());
        assertTrue(radios.get(0).isFavorite());
        assertEquals(7, radios.get(0).getPosition());
        assertEquals("Added", radios.get(1).getName());
    }

    /**
     * Collects the callback's list in a holder list, runs the task in the background, and waits
     * until the first result arrives (20 s limit). onLoadStarted is not needed here.
     */
    private List<Radio> runLoadTask() {
        List<List<Radio>> result = new ArrayList<>();
        new RadioListLoadTask(context, new RadioListLoadTask.LoadListener<List<Radio>>() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished(List<Radio> radios) {
                result.add(radios);
            }
        }).execute();
        TestHost.idleUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void loadFetchesOnlyWhenDataIsStaleOrHasDuplicates() {
        RadioDatabase database = (RadioDatabase) RadioDatabase.INSTANCE;
        database.saveRadios(context, Arrays.asList(radio(9, "Local only", 0, 1)));
        // With a fresh update time the task is expected to return only the one saved local row
        // instead of fetching.
        AlarmPreferences.setLastUpdateDate(context, System.currentTimeMillis());
        assertEquals(1, runLoadTask().size());

        // Two rows share number 2: both go, and the backend's list comes back in their place.
        database.saveRadios(context, Arrays.asList(radio(2, "Twin", 0, 1), radio(2, "Twin", 1, 1)));
        // The fetched list holds five stations, and only one of them has number 2, so both
        // duplicate rows are gone.
        List<Radio> radios = runLoadTask();
        assertEquals(5, radios.size());
        assertEquals(1, radios.stream().filter(radio -> radio.getNumber() == 2).count());

        // 2 × 3600 × 1000 = 7,200,000 ms, two hours back. With that stale date, the load is
        // expected to fetch five stations again even after a row is deleted.
        AlarmPreferences.setLastUpdateDate(context, System.currentTimeMillis() - 2 * 3600 * 1000L);
        database.deleteRadios(context, Arrays.asList(1));
        assertEquals(5, runLoadTask().size());
    }

    @Test
    public void radioItemListMovesAndSwaps() {
        // move(0,2) takes A out and reinserts it at index 2, giving B,C,A,D = 2,3,1,4. swap(0,2)
        // exchanges A and C, giving C,B,A,D = 3,2,1,4.
        List<Radio> radios = Arrays.asList(radio(1, "A", 0, 1), radio(2, "B", 1, 1), radio(3, "C", 2, 1), radio(4, "D", 3, 1));
        RadioItemList moved = new RadioItemList(radios);
        moved.move(0, 2);
        RadioItemList swapped = new RadioItemList(radios);
        swapped.swap(0, 2);

        assertEquals(Arrays.asList(2, 3, 1, 4), numbers(moved));
        assertEquals(Arrays.asList(3, 2, 1, 4), numbers(swapped));
    }

    /**
     * Unwraps each RadioItemList.Item into its station number, keeping the list's order.
     */
    private static List<Integer> numbers(RadioItemList items) {
        List<Integer> numbers = new ArrayList<>();
        for (RadioItemList.Item<Radio> item : items.getItems()) {
            numbers.add(item.getItem().getNumber());
        }
        return numbers;
    }
}
