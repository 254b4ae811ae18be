/*
 * A FragmentPagerAdapter over a list whose entries are both fragments and Refreshable, casting
 * each one to Fragment when a page is requested.
 */
package fm.webradio.mobile.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class RadioPagerAdapter extends FragmentPagerAdapter {

    private List<Refreshable> items;

    public RadioPagerAdapter(FragmentManager fm, List<Refreshable> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) items.get(position);
    }

    /**
     * When the pager re-queries positions after a data change, each page object is refreshed. The
     * default result keeps the existing fragments instead of recreating them.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object != null) {
            Refreshable refreshable = (Refreshable) object;
            refreshable.refresh();
        }

        return super.getItemPosition(object);
    }

    public interface Refreshable {
        void refresh();
    }

}
