/*
 * Shows the full station list in a list the user can pull to refresh, reorder and search, and
 * reads its items from the application object. Taps and favourite toggles from the adapter go to
 * the host activity through RadioListCallbacks. A pull first writes the adapter's items back to
 * the application and then asks the activity to reload; refresh later rebuilds the list from the
 * application, and hideRefreshing stops the spinner. Pull-to-refresh works only while the list
 * sits at its top with no row being dragged, and each finished drag renumbers every station by its
 * index.
 */
package fm.webradio.mobile.android.fragment;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.myradio.app.syria.R;

import fm.webradio.mobile.android.MainApplication;
import fm.webradio.mobile.android.adapter.RadioListAdapter;
import fm.webradio.mobile.android.adapter.RadioPagerAdapter;
import fm.webradio.mobile.android.model.Radio;

import java.util.List;

/**
 * Fragment for ALL radios
 *
 */
public class AllRadiosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        RadioPagerAdapter.Refreshable, RadioListAdapter.OnRadioActionListener {
    /**
     * Wrapped by the drag manager before it reaches the RecyclerView; its item list is what drag
     * renumbering, search and refresh all work on.
     */
    private RadioListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set in onCreateOptionsMenu; collapseSearch and onPrepareOptionsMenu use it, so they depend
     * on the menu having been created first.
     */
    private MenuItem searchMenuItem;
    /**
     * The host activity, cast in onCreateView; an activity that does not implement
     * RadioListCallbacks fails there with a ClassCastException.
     */
    private RadioListCallbacks listener;

    /**
     * The search field losing focus collapses the search action view.
     */
    private void collapseSearch(View anchor, boolean hasFocus) {
        if (!hasFocus) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    /**
     * Copies each station's current index in the adapter's list into its position field, so that
     * list order becomes the stored order; with three stations the positions become 0, 1 and 2.
     */
    private void updatePositions() {
        List<Radio> radios = adapter.getItems();
        int len = radios.size();

        for (int i = 0; i < len; i++) {
            Radio r = radios.get(i);
            r.setPosition(i);
        }
    }

    public interface RadioListCallbacks {
        void onRefresh();

        void onFavoriteChanged(Radio r);

        void onRadioClicked(Radio r);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        this.listener = (RadioListCallbacks) getActivity();

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frg_radios_all, container, false);

        refreshLayout = root.findViewById(R.id.mainContainer);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(R.color.colorPrimaryDark, R.color.dark_gray);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.dark_gray);

        RecyclerView recyclerView = root.findViewById(R.id.all_radios_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
        // A drag starts only on a long press, so a plain swipe still scrolls the list.
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Turned off for the length of a drag, so moving a row does not also start a
                // pull-to-refresh.
                refreshLayout.setEnabled(false);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {

            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Turns the pull back on only at the top of the list:
                // findFirstCompletelyVisibleItemPosition returns 0 there, or -1 when no row is
                // fully visible, and both pass the <= 0 test.
                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                refreshLayout.setEnabled(firstVisible <= 0 && !dragDropManager.isDragging());
                // Runs after every drop, whatever its result.
                updatePositions();
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int fromPosition, int toPosition) {

            }
        });

        adapter = new RadioListAdapter(getActivity(), ((MainApplication) getActivity().getApplication()).getRadios(), this);
        // The wrapped adapter, not the raw one, is set so the drag manager can move rows;
        // attachRecyclerView then adds its touch handling.
        recyclerView.setAdapter(dragDropManager.createWrappedAdapter(adapter));
        dragDropManager.attachRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                // Same rule as after a drop: once the list is scrolled away from its first row,
                // pulling down only scrolls back up.
                refreshLayout.setEnabled(firstVisible <= 0 && !dragDropManager.isDragging());
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView actionView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke rather than on submit; returning false keeps the
                // SearchView's own handling.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        actionView.setOnFocusChangeListener(this::collapseSearch);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared; it shows the search action and closes any open
        // search field.
        searchMenuItem.setVisible(true);
        MenuItemCompat.collapseActionView(searchMenuItem);
    }

    // ----------------------------------------
    // ------ Callback passed to Adapters -----
    // ----------------------------------------

    @Override
    public void onItemClick(final Radio item) {
        // A row click plays the station.
        listener.onRadioClicked(item);
    }

    @Override
    public void onFavoriteClick(final Radio item) {
        // The adapter has already stored the favourite; the pages and the player follow it.
        listener.onFavoriteChanged(item);
    }

    // ----------------------------------------
    // ------ Callback passed to Activity -----
    // ----------------------------------------

    @Override
    public void onRefresh() {
        ((MainApplication) getActivity().getApplication()).setRadios(adapter.getItems());
        // The application already holds the adapter's list, with the positions from the last drag,
        // before the activity is told to reload.
        listener.onRefresh();
    }

    @Override
    public void refresh() {
        // Skipped while the fragment is detached, because getActivity then returns null.
        if ((getActivity() != null) && (getActivity().getApplication() != null)) {
            List<Radio> radios = ((MainApplication) getActivity().getApplication()).getRadios();
            adapter.clear();
            for (Radio r : radios) {
                adapter.addItem(r);
            }
            // Runs the adapter's filter with an empty query on the new items, in place of the last
            // typed query.
            adapter.getFilter().filter("");
            adapter.notifyDataSetChanged();
        }
    }

    public void selectRadio(Radio r) {
        if (r != null) {
            adapter.selectItem(r);
        }
    }

    /**
     * Stops the pull-to-refresh spinner; showRefreshing starts it without a pull.
     */
    public void hideRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    public void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }
}
