/*
 * Shows the favorite radios in a grid whose items can be reordered by a long-press drag.
 * onCreateView reads the column count from the default shared preferences, builds the grid, wraps
 * the DraggableGridAdapter in the drag-drop manager's adapter and attaches the manager;
 * onDestroyView tears these down again. Drag start and finish are reported to the hosting activity
 * through FavoritesCallback, and after a drop each radio's position is renumbered from its place
 * in the list. refresh reloads the list from MainApplication when the pager asks for it.
 */
package fm.webradio.mobile.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.myradio.app.syria.R;

import fm.webradio.mobile.android.MainApplication;
import fm.webradio.mobile.android.adapter.DraggableGridAdapter;
import fm.webradio.mobile.android.adapter.RadioItemList;
import fm.webradio.mobile.android.adapter.RadioPagerAdapter;
import fm.webradio.mobile.android.model.Radio;

import java.util.List;

public class FavoritesFragment extends Fragment implements RadioPagerAdapter.Refreshable, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The hosting activity, cast in onCreateView; an activity that does not implement
     * FavoritesCallback makes that cast throw ClassCastException.
     */
    private FavoritesCallback callback;
    /**
     * Current span count, compared in onSharedPreferenceChanged so the layout is touched only when
     * the value really differs.
     */
    private int columns;
    private DraggableGridAdapter radioAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private TextView messageView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MenuItem searchMenuItem;
    private RecyclerView.Adapter wrappedAdapter;
    private RadioItemList radioItems;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment,
        // where the search action is looked up and hidden.
        setHasOptionsMenu(true);

        callback = (FavoritesCallback) getActivity();

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frg_radios_favorites, container, false);

        messageView = rootView.findViewById(R.id.message);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and unregistered in onDestroyView, so changes reach only a shown grid.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // The preference is stored as a string; a missing value gives 3 columns, and a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        columns = Integer.valueOf(sharedPreferences.getString("settings_display_favorites_columns", String.valueOf(3)));
        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getContext(), columns, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        dragDropManager = new RecyclerViewDragDropManager();
        // A drag starts only after a press held for 750 ms, not on a plain finger move.
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setLongPressTimeout(750);
        // Swap mode exchanges the dragged item with the one it is dropped on instead of shifting
        // the items in between; the adapter is given the same mode below.
        dragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP);
        dragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragStarted(int position) {
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                callback.onFavoritesDragStarted();
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                // The host is told about the reorder before updateRadioPositions rewrites the
                // position values.
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                callback.onFavoritesReordered();

                updateRadioPositions();
            }
        });

        // The empty-state message shows only when there are no favorites; refresh repeats this
        // check.
        List<Radio> favoriteRadios = ((MainApplication) getActivity().getApplication()).getFavoriteRadios();

        if (favoriteRadios.isEmpty())
            messageView.setVisibility(View.VISIBLE);
        else
            messageView.setVisibility(View.GONE);

        radioItems = new RadioItemList(favoriteRadios);
        radioAdapter = new DraggableGridAdapter(callback, radioItems);
        radioAdapter.setDragMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP);

        // The manager's wrapper, not the plain adapter, is what the RecyclerView gets, so the
        // manager can handle drags; attachRecyclerView then hooks its touch handling into the
        // view.
        wrappedAdapter = dragDropManager.createWrappedAdapter(radioAdapter);
        recyclerView.setAdapter(wrappedAdapter);

        DraggableItemAnimator animator = new DraggableItemAnimator();
        recyclerView.setItemAnimator(animator);
        dragDropManager.attachRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        // Released in this order: the drag manager, then the view's animator and adapter, then the
        // wrapper chain through WrapperAdapterUtils; the fields are nulled so nothing keeps the
        // destroyed views alive.
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        radioAdapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Ends any drag in progress so it does not carry on while the fragment is paused.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // searchMenuItem was found in onCreateOptionsMenu, which runs before this; the search
        // action is hidden and collapsed while favorites are shown.
        searchMenuItem.setVisible(false);
        MenuItemCompat.collapseActionView(searchMenuItem);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A new column count is applied to the grid at once.
        if (key.equals("settings_display_favorites_columns")) {
            int columnsTemp = Integer.valueOf(sharedPreferences.getString("settings_display_favorites_columns", String.valueOf(3)));
            // Example: changing from 3 to 4 columns sets the span count to 4 and rearranges the
            // grid, while saving 3 again leaves it untouched.
            if (columns != columnsTemp) {
                columns = columnsTemp;
                ((GridLayoutManager) layoutManager).setSpanCount(columns);
            }
        }
    }

    /**
     * Sets each radio's position to its index in radioItems, so three items listed as C, B, A get
     * positions 0, 1 and 2 in that order.
     */
    private void updateRadioPositions() {
        List<RadioItemList.Item<Radio>> items = radioItems.getItems();
        for (int i = 0, size = items.size(); i < size; i++) {
            RadioItemList.Item<Radio> item = items.get(i);
            item.getItem().setPosition(i);
        }
    }

    @Override
    public void refresh() {
        List<Radio> favoritesRadios = ((MainApplication) getActivity().getApplication()).getFavoriteRadios();
        // Every item is redrawn, as the new list may differ from the old one in both size and
        // order.
        radioAdapter.setItems(favoritesRadios);
        radioAdapter.notifyDataSetChanged();

        if (favoritesRadios.isEmpty())
            messageView.setVisibility(View.VISIBLE);
        else
            messageView.setVisibility(View.GONE);
    }

    /**
     * Implemented by the hosting activity; the same callback is also handed to
     * DraggableGridAdapter.
     */
    public interface FavoritesCallback {

        void onRadioSelected(Radio radio);

        void onFavoritesDragStarted();

        void onFavoritesReordered();
    }
}
