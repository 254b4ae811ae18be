/*
 * Builds RadioActivity through create, start and resume without starting TestHost's host, idles
 * briefly, and then checks the start screen. It expects a two-page pager on its first page, the
 * pager indicator, both recycler lists, the attached player fragment and a collapsed sliding
 * panel.
 */
package fm.webradio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.viewpager.widget.ViewPager;

import com.myradio.app.syria.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.fragment.PlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void radioActivityOpensWithPagerIndicatorAndCollapsedPlayer() {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        TestHost.idle(100);

        ViewPager pager = activity.findViewById(R.id.mainPager);
        // The adapter must expose exactly two pages; any other count fails here.
        assertEquals(2, pager.getAdapter().getCount());
        // No favourites yet: the station list is shown.
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.mainPagerIndicator));
        assertNotNull(activity.findViewById(R.id.all_radios_recycler_view));
        assertNotNull(activity.findViewById(R.id.recycler_view));
        // findFragmentById returns null when no fragment sits under that id, which fails
        // assertNotNull. A fragment of another class would instead throw ClassCastException at the
        // cast.
        assertNotNull((PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment));
        SlidingUpPanelLayout panel = activity.findViewById(R.id.slidingLayout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
    }
}
