/*
 * Backs a RecyclerView grid of radio stations that the user can reorder by dragging, using a
 * RadioItemList that the caller passes in and shares. Each cell shows the station name and a logo
 * loaded through the universal image loader. A tap gives haptic feedback and passes the station to
 * the favorites callback. Drag events from the drag-drop manager reach onMoveItem, which either
 * shifts or swaps entries depending on dragMode and then notifies the view. setItems rebuilds the
 * shared list without notifying, so callers must refresh the adapter themselves.
 */
package fm.webradio.mobile.android.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.fragment.FavoritesFragment;
import fm.webradio.mobile.android.model.Radio;

import java.util.List;

public class DraggableGridAdapter extends RecyclerView.Adapter<DraggableGridAdapter.GridViewHolder>
        implements DraggableItemAdapter<DraggableGridAdapter.GridViewHolder> {

    /**
     * Starts in the default move mode; any other value makes onMoveItem swap the two entries
     * instead of shifting them.
     */
    private int dragMode = RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT;
    private FavoritesFragment.FavoritesCallback listener;
    /**
     * Built once in the constructor and reused for every bind.
     */
    private final DisplayImageOptions imageOptions;

    /**
     * Held by reference, so setItems and drag moves change the caller's list in place.
     */
    private RadioItemList items;

    public DraggableGridAdapter(FavoritesFragment.FavoritesCallback listener, RadioItemList items) {
        this.listener = listener;
        this.items = items;

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The headphone drawable shows while a logo is loading, when the logo URI is empty, and
        // when loading fails.
        builder.showImageOnLoading(R.drawable.img_headphone);
        builder.showImageForEmptyUri(R.drawable.img_headphone);
        builder.showImageOnFail(R.drawable.img_headphone);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        // RGB_565 stores two bytes per pixel instead of four, which halves logo memory at the cost
        // of transparency.
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        imageOptions = builder.build();
        // Stable ids come from each item's id, which is the radio number, so RecyclerView and the
        // drag manager can follow a cell across moves.
        setHasStableIds(true);
    }

    /**
     * The haptic tick fires before the callback, on the tapped cell's view.
     */
    private void onItemClick(RadioItemList.Item<Radio> item, View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        listener.onRadioSelected(item.getItem());
    }

    public void setDragMode(int dragMode) {
        this.dragMode = dragMode;
    }

    /**
     * Clears the shared list, then wraps each radio with its number as id, view type 0 and the
     * same swipe flag the RadioItemList constructor uses.
     */
    public void setItems(List<Radio> radios) {
        items.clear();

        for (Radio radio : radios) {
            items.getItems().add(new RadioItemList.Item<Radio>(radio.getNumber(), 0, radio, SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_V));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Items are always built with view type 0 here, so onCreateViewHolder inflates one layout
        // for every cell.
        return items.get(position).getViewType();
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any position may accept a drop.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
        // do nothing
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // do nothing
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("== DraggableGridAdapter", "onMoveItem(fromPos = " + fromPosition + ", toPos = " + toPosition + ")");

        if (fromPosition == toPosition)
            return;

        // In move mode the dragged entry shifts, so [A,B,C,D,E] with a move from 1 to 4 becomes
        // [A,C,D,E,B], and one notifyItemMoved describes it. In swap mode only the two ends trade
        // places, giving [A,E,C,D,B], and the whole set is redrawn.
        if (dragMode == RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT) {
            items.move(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        } else {
            items.swap(fromPosition, toPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCheckCanStartDrag(GridViewHolder holder, int position, int x, int y) {
        // A drag may start from any point on any cell.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(GridViewHolder holder, int position) {
        // Returning null sets no limit on the range, so an item may be dragged to any position.
        return null;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The parent supplies layout params but the view is not attached, because RecyclerView
        // attaches it itself.
        View view = inflater.inflate(R.layout.a_radio_grid_item, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        RadioItemList.Item<Radio> item = items.get(position);
        holder.name.setText(item.getItem().getName());

        ImageLoader.getInstance().displayImage(item.getItem().getLogo(), holder.logo, imageOptions);

        // The lambda captures the item bound now, and each rebind replaces it, so a recycled cell
        // reports its current station.
        holder.container.setOnClickListener(view -> this.onItemClick(item, view));
    }

    /**
     * Caches the cell's container, logo and name views once per inflated cell.
     */
    public static class GridViewHolder extends AbstractDraggableItemViewHolder {
        public FrameLayout container;
        public ImageView logo;
        public TextView name;

        public GridViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            name = view.findViewById(R.id.name);
            logo = view.findViewById(R.id.logo);
        }
    }

}
