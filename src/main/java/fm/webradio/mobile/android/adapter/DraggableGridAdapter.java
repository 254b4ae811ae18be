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

import c.b.a.a.a.c.d_2;
import c.b.a.a.a.c.j;
import c.b.a.a.a.d.a;
import c.d.a.b.c_2;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.fragment.FavoritesFragment;
import fm.webradio.mobile.android.model.Radio;

import java.util.List;

/**
 * Grid of favorite radios with drag support; dragMode 0 reorders by move, any other value swaps
 * the two cells.
 */
public class DraggableGridAdapter extends RecyclerView.Adapter<DraggableGridAdapter.GridViewHolder>
        implements d_2<DraggableGridAdapter.GridViewHolder> {

    private int dragMode = 0;
    private FavoritesFragment.FavoritesCallback listener;
    private final c_2 imageOptions;

    private RadioItemList items;

    public DraggableGridAdapter(FavoritesFragment.FavoritesCallback listener, RadioItemList items) {
        this.listener = listener;
        this.items = items;

        // All three placeholder images are the headphone drawable, and RGB_565 uses two bytes per
        // pixel instead of four for the logos.
        c_2.b_2 builder = new c_2.b_2();
        builder.C(R.drawable.img_headphone);
        builder.A(R.drawable.img_headphone);
        builder.B(R.drawable.img_headphone);
        builder.v(true);
        builder.w(true);
        builder.y(true);
        builder.t(Bitmap.Config.RGB_565);

        imageOptions = builder.u();
        // Stable ids come from the radio number, so two radios with the same number would break
        // item animations.
        setHasStableIds(true);
    }

    private void onItemClick(RadioItemList.Item<Radio> item, View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        Radio selectedRadio = item.getItem();
        listener.onRadioSelected(selectedRadio);
    }

    public void setDragMode(int dragMode) {
        this.dragMode = dragMode;
    }

    /**
     * Items are rebuilt with view type 0 and the radio number as id; no notify call is made here,
     * so the caller must refresh the grid.
     */
    public void setItems(List<Radio> radios) {
        items.clear();

        for (Radio radio : radios) {
            items.getItems().add(new RadioItemList.Item<Radio>(radio.getNumber(), 0, radio, 524416));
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
        return items.get(position).getViewType();
    }

    @Override
    public boolean r(int position, int position1) {
        return true;
    }

    @Override
    public void b(int position) {
        // do nothing
    }

    @Override
    public void c(int position, int obj, boolean isInRange) {
        // do nothing
    }

    @Override
    public void i(int fromPosition, int toPosition) {
        Log.d("== DraggableGridAdapter", "onMoveItem(fromPos = " + fromPosition + ", toPos = " + toPosition + ")");

        // Dropping a cell onto itself changes nothing, so no notify is sent.
        if (fromPosition == toPosition)
            return;

        // A move shifts every cell between the two positions and can be animated as one move; a
        // swap changes two cells, so the whole grid is redrawn.
        if (dragMode == 0) {
            items.move(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        } else {
            items.swap(fromPosition, toPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean l(GridViewHolder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public j t(GridViewHolder holder, int position) {
        return null;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.a_radio_grid_item, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        RadioItemList.Item<Radio> item = items.get(position);
        holder.name.setText(item.getItem().getName());

        c.d.a.b.d_2.f().c(item.getItem().getLogo(), holder.logo, imageOptions);

        final int flags = holder.a();

        if ((flags & 0x80000000) != 0) {
            final int updated = flags & 2;
        }

        // The listener is set on every bind, replacing the one from the item this recycled holder
        // showed before.
        holder.container.setOnClickListener(view -> this.onItemClick(item, view));
    }

    public static class GridViewHolder extends a {
        public FrameLayout container;
        public ImageView logo;
        public TextView name;

        public GridViewHolder(View view) {
            super(view);

            container = (FrameLayout) view.findViewById(R.id.container);
            name = (TextView) view.findViewById(R.id.name);
            logo = (ImageView) view.findViewById(R.id.logo);
        }
    }

}
