/*
 * A RecyclerView adapter that lists radios with drag reordering, one highlighted selection, and
 * filtering by name. Each row binds the name, the logo, an error button for state 2 and a favorite
 * toggle, and row taps and favorite toggles go to OnRadioActionListener. selectedIndex tracks the
 * highlighted position and is recomputed after each move. RadioFilter snapshots items into
 * originalItems on its first run and then replaces items with result lists. From then on,
 * getItems, addItem, clear and moves act on the current, possibly filtered list.
 */
package fm.webradio.mobile.android.adapter;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import com.myradio.app.syria.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.recording.RadioDatabase;
import fm.webradio.mobile.android.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.ListViewHolder> implements DraggableItemAdapter<RadioListAdapter.ListViewHolder>, Filterable {

    private OnRadioActionListener listener;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex = -1;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Starts as the caller's list; after filtering it is whichever list publishResults assigned.
     */
    private List<Radio> items;
    /**
     * Null until the first filtering pass, then a fixed snapshot.
     */
    private List<Radio> originalItems;
    private final RadioFilter filter;

    public RadioListAdapter(Context context, List<Radio> items, OnRadioActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.items = items;

        this.listener = listener;
        this.filter = new RadioFilter();
        // Ids come from Radio.getId, so rows keep their identity across drags and filter changes.
        setHasStableIds(true);
    }

    private void onErrorClick(View view) {
        Toast message = Toast.makeText(context, context.getString(R.string.app_radio_unavailable),
                Toast.LENGTH_LONG);

        message.show();
    }

    /**
     * The icon is chosen from isFavorite after the database call, and the listener is informed
     * last.
     */
    private void onFavoriteClick(Radio radio, View view) {
        if (radio.isFavorite()) {
            RadioDatabase.INSTANCE.removeFromFavorites(context, radio);
        } else {
            RadioDatabase.INSTANCE.addToFavorites(context, radio);
        }

        ImageView favoriteButton = (ImageView) view;
        favoriteButton.setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);

        listener.onFavoriteClick(radio);
    }

    private void onItemClick(Radio radio, View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        listener.onItemClick(radio);
    }

    public List<Radio> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        Radio radio = items.get(position);
        holder.name.setText(radio.getName());

        if (2 == radio.getState()) {
            holder.errorButton.setVisibility(View.VISIBLE);
        } else {
            holder.errorButton.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(radio.getLogo(), holder.logo, Utils.createImageOptions());

        holder.errorButton.setOnClickListener(view -> onErrorClick(view));
        holder.favoriteButton.setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);
        holder.favoriteButton.setOnClickListener(view -> onFavoriteClick(radio, view));

        holder.root.setOnClickListener(view -> onItemClick(radio, view));
        // Only the row whose position equals selectedIndex is drawn as selected.
        holder.root.setSelected(selectedIndex == position);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.a_radio_list_item, parent, false);
        return new ListViewHolder(view);
    }

    /**
     * Looks the radio up with indexOf, which relies on Radio.equals, then refreshes the old row
     * and the new one. A radio not in items yields -1, which clears the highlight.
     */
    public void selectItem(Radio radio) {
        int index = items.indexOf(radio);
        notifyItemChanged(selectedIndex);

        selectedIndex = index;

        notifyItemChanged(selectedIndex);
    }

    @Override
    public Filter getFilter() {
        return filter;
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
    public boolean onCheckCanStartDrag(ListViewHolder holder, int position, int x, int y) {
       return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ListViewHolder holder, int position) {
        return null;
    }

    @Override
    public void onItemDragStarted(int position) {
        // do nothing
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // do nothing
    }

    /**
     * The selected radio is remembered before the move and its new index is found afterwards. For
     * example, with C selected at 2 in [A,B,C,D], a move from 0 to 3 gives [B,C,D,A], and rows 2
     * and 1 are refreshed.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        final Radio selectedItem;

        if (selectedIndex != -1) {
            selectedItem = items.get(selectedIndex);
        } else {
            selectedItem = null;
        }

        final Radio item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);

        if (selectedItem != null) {
            int index = items.indexOf(selectedItem);
            notifyItemChanged(selectedIndex);

            selectedIndex = index;

            notifyItemChanged(selectedIndex);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    /**
     * Appends to the current list without notifying the view.
     */
    public void addItem(Radio radio) {
        items.add(radio);
    }

    public void clear() {
        items.clear();
    }

    public interface OnRadioActionListener {
        void onItemClick(Radio radio);
        void onFavoriteClick(Radio radio);
    }

    static class ListViewHolder extends AbstractDraggableItemViewHolder {

        protected View root;
        protected TextView name;
        protected ImageView logo;
        protected ImageButton errorButton;
        protected ImageButton favoriteButton;

        public ListViewHolder(View view) {
            super(view);

            this.root = view;
            this.name = view.findViewById(R.id.name);
            this.logo = view.findViewById(R.id.logo);
            this.errorButton = view.findViewById(R.id.error);
            this.favoriteButton = view.findViewById(R.id.favorite);
        }
    }

    /**
     * Matches radio names against the query and swaps the matching list into items.
     */
    class RadioFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // originalItems keeps the unfiltered data

            if (originalItems == null) {
                // The snapshot is taken only once, so radios added to items after the first
                // filtering never appear in it.
                originalItems = new ArrayList<Radio>(items); // saves the original data
            }

            if (charSequence == null || charSequence.length() == 0) {

                // set the Original result to return
                filterResults.count = originalItems.size();
                // For an empty query the snapshot list itself becomes items, so later moves and
                // additions also change originalItems.
                filterResults.values = originalItems;
            } else {
                // Case-insensitive substring match in the default locale; for example, the query
                // "fm" keeps a radio named "Radio FM".
                charSequence = charSequence.toString().toLowerCase(Locale.getDefault());
                List<Radio> filterResultsData = new ArrayList<Radio>();

                for (int i = 0; i < originalItems.size(); i++) {
                    Radio data = originalItems.get(i);

                    if (data.getName().toLowerCase(Locale.getDefault()).contains(charSequence.toString())) {
                        filterResultsData.add(data);
                    }
                }
                // set the Filtered result to return
                filterResults.count = filterResultsData.size();
                filterResults.values = filterResultsData;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs this on the UI thread after performFiltering, so items is replaced and
            // the view redrawn there.
            items = (ArrayList<Radio>) results.values;
            notifyDataSetChanged();
        }
    }

}
