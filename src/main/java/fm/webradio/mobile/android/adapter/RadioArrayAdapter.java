/*
 * Shows radios in an ArrayAdapter list, where each row has a name, a logo, an error button for
 * unavailable stations and, unless hidden, a favorite toggle. Child views are found once per
 * inflated row and cached in a holder in the view tag. A toggle writes through RadioDatabase and
 * then redraws the icon from the radio's isFavorite flag.
 */
package fm.webradio.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.myradio.app.syria.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.recording.RadioDatabase;
import fm.webradio.mobile.android.util.Utils;

import java.util.List;

public class RadioArrayAdapter extends ArrayAdapter<Radio> {

    private int layoutResource;
    /**
     * Fixed for the adapter's lifetime; when true, no row shows a favorite button.
     */
    private boolean hideFavorite;

    public RadioArrayAdapter(Context context, int resource,
                             int textViewResourceId, List<Radio> objects, boolean hideFavorite) {
        super(context, resource, textViewResourceId, objects);

        // The row layout comes from textViewResourceId, not resource.
        layoutResource = textViewResourceId;
        this.hideFavorite = hideFavorite;
    }

    /**
     * Shows the unavailable message; the clicked view is not used.
     */
    private void showUnavailable(View view) {
        Toast message = Toast.makeText(getContext(), getContext().getString(R.string.app_radio_unavailable),
                Toast.LENGTH_LONG);

        message.show();
    }

    /**
     * Adds or removes the radio through RadioDatabase, then reads isFavorite again to choose the
     * icon, so the icon shows whatever flag the database call leaves.
     */
    private void toggleFavorite(Radio radio, View view) {
        if (radio.isFavorite()) {
            RadioDatabase.INSTANCE.removeFromFavorites(getContext(), radio);
        } else {
            RadioDatabase.INSTANCE.addToFavorites(getContext(), radio);
        }

        ImageView favoriteButton = (ImageView) view;
        favoriteButton.setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Radio radio = getItem(position);
        RadioViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResource, null);

            holder = new RadioViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.logo = convertView.findViewById(R.id.logo);
            holder.errorButton = convertView.findViewById(R.id.error);

            // The error listener is set once at inflation because it does not depend on the row's
            // radio.
            holder.errorButton.setOnClickListener((view) -> showUnavailable(view));

            holder.favoriteButton = convertView.findViewById(R.id.favorite);

            convertView.setTag(holder);
        } else {
            holder = (RadioViewHolder) convertView.getTag();
        }

        holder.name.setText(radio.getName());

        // A state of 2 (unavailable) shows the error button; any other state hides it.
        if (2 == radio.getState()) {
            holder.errorButton.setVisibility(View.VISIBLE);
        } else {
            holder.errorButton.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(radio.getLogo(), holder.logo, Utils.createImageOptions());

        // Because hideFavorite never changes, a hidden button never needs to be made visible again
        // on recycled rows.
        if (hideFavorite) {
            holder.favoriteButton.setVisibility(View.GONE);
        } else {
            holder.favoriteButton.setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);
            // The favorite listener is replaced on every bind, so a recycled row toggles the radio
            // it now shows.
            holder.favoriteButton.setOnClickListener((view) -> {
                toggleFavorite(radio, view);
            });
        }

        return convertView;
    }

    private class RadioViewHolder {
        public TextView name;
        public ImageView logo;
        public ImageButton errorButton;
        public ImageButton favoriteButton;
    }

}
