package fm.webradio.mobile.android.activity;

import android.os.Bundle;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.util.Utils;

/**
 * The app's name and version, with buttons to rate the app and to write feedback.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected int getTitleResId() {
        return R.string.about_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners are set after super.onCreate, which sets the content view; before that,
        // findViewById finds nothing.
        findViewById(R.id.about_rate).setOnClickListener(view -> Utils.openAppInStore(this));
        findViewById(R.id.about_feedback).setOnClickListener(view -> Utils.sendFeedbackEmail(this));
    }
}
