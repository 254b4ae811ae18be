/*
 * Renders recordings in an ArrayAdapter list, with one row per recording showing its name,
 * formatted start time, a size text in the duration field, and the logo of its radio. A row is
 * inflated only when no recycled view is offered. Its child views are then cached in a holder kept
 * in the view's tag and reused on every later bind.
 */
package fm.webradio.mobile.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.myradio.app.syria.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.webradio.mobile.android.model.Recording;
import fm.webradio.mobile.android.util.DateFormats;
import fm.webradio.mobile.android.util.Utils;

import java.util.List;

public class ProgramArrayAdapter extends ArrayAdapter<Recording> {

    private int layoutResource;

    public ProgramArrayAdapter(Activity activity, int resource,
                               int textViewResourceId, List<Recording> objects) {
        super(activity, resource, textViewResourceId, objects);

        // The row layout is taken from the textViewResourceId argument, not from resource; the
        // superclass still receives both.
        layoutResource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Recording recording = getItem(position);
        ProgramViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating with a null parent means layout params on the XML root are not applied to
            // the row.
            convertView = inflater.inflate(layoutResource, null);

            holder = new ProgramViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.startTime = convertView.findViewById(R.id.start_time);
            holder.duration = convertView.findViewById(R.id.duration);
            holder.logo = convertView.findViewById(R.id.logo);

            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder in its tag, so no findViewById lookups
            // repeat.
            holder = (ProgramViewHolder) convertView.getTag();
        }

        // The duration field shows the size text that Utils derives from the recording's file
        // path, not a time span.
        String sizeText = Utils.getFileSizeText(recording.getFilePath());
        holder.name.setText(recording.getName());
        // Formats through the shared DateFormats.displayFormat instance.
        holder.startTime.setText(DateFormats.displayFormat.format(recording.getStartTime()));
        holder.duration.setText(sizeText);

        // Recordings without a radio show the empty-uri placeholder instead of a recycled row's logo.
        if (null != recording.getRadio()) {
            // Fresh image options are built by Utils on every bind.
            ImageLoader.getInstance().displayImage(recording.getRadio().getLogo(), holder.logo, Utils.createImageOptions());
        } else {
            ImageLoader.getInstance().displayImage(null, holder.logo, Utils.createImageOptions());
        }

        return convertView;
    }

    /**
     * Holds one row's views so that recycled rows skip lookups.
     */
    private class ProgramViewHolder {
        public TextView name;
        public TextView startTime;
        public TextView duration;
        public ImageView logo;
    }

}
