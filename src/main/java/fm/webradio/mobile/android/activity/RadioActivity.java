/*
 * Main screen of the radio app: it loads the stored station list into the shared application
 * object and shows it in a two-page pager (all stations, favorites). A sliding player panel and a
 * bound RadioService handle playback. Station choices go through playRadio, which may first show
 * an interstitial ad whose close handler starts playback. Recording binds a RecordService that
 * starts recording once connected and stops when that binding is released. Favorites, list
 * refreshes and saving the station list are routed back through the two list fragments and
 * background tasks.
 */
package fm.webradio.mobile.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.myradio.app.syria.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

import fm.webradio.mobile.android.MainApplication;
import fm.webradio.mobile.android.adapter.RadioPagerAdapter;
import fm.webradio.mobile.android.fragment.AllRadiosFragment;
import fm.webradio.mobile.android.fragment.FavoritesFragment;
import fm.webradio.mobile.android.fragment.PlayerFragment;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.observer.VolumeObserver;
import fm.webradio.mobile.android.receiver.NoisyReceiver;
import fm.webradio.mobile.android.recording.AlarmPreferences;
import fm.webradio.mobile.android.recording.RadioDatabase;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.service.RecordService;
import fm.webradio.mobile.android.task.RadioListLoadTask;
import fm.webradio.mobile.android.util.Utils;
import fm.webradio.mobile.android.widget.CustomViewPager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for both list fragments, the player panel and the list reload task,
 * so every user action converges on the shared currentRadio and the bound services.
 */
public class RadioActivity extends BaseActivity
    implements AllRadiosFragment.RadioListCallbacks,
    FavoritesFragment.FavoritesCallback,
    PlayerFragment.PlayerControlListener,
    RadioListLoadTask.LoadListener<List<Radio>> {
  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
   */
  private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CONSTANT = 123;
  /**
   * 12 × 3600 = 43200, passed to the Remote Config fetch as its cache expiration in seconds.
   */
  private static final long TWELVE_HOURS_IN_SECONDS = 43200;

  private MainApplication app;
  private CustomViewPager pager;
  private RadioPagerAdapter pagerAdapter;

  private AllRadiosFragment stationsFragment;
  private FavoritesFragment favoritesFragment;
  private PlayerFragment playerFragment;

  private SlidingUpPanelLayout slidingPanel;

  private NoisyReceiver noisyReceiver;
  private VolumeObserver settingsObserver;
  private ServiceConnection radioConnection;
  private ServiceConnection recordConnection;

  private Radio currentRadio;
  private RadioService radioService;
  private RecordService recordService;
  private boolean radioBound;
  private boolean recordBound;
  /**
   * Set true as soon as the record bind is requested, before the connection arrives, and cleared
   * by stopRecording.
   */
  private boolean recording;

  private InterstitialAd interstitialAd;
  private FirebaseRemoteConfig remoteConfig;

  /**
   * Number of stations played so far; playRadio compares its pre-increment value with the remote
   * interval to decide when to show an ad.
   */
  private int adCounter;

  /**
   * At most one reload and one save task are kept; starting a new one cancels the previous.
   */
  private RadioListLoadTask radiosTask;
  private PersistRadiosTask persistTask;

  @Override
  protected int getTitleResId() {
    return R.string.app_name;
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_radio;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("== RadioActivity ->", "=== onCreate() => " + toString());
    super.onCreate(savedInstanceState);
    app = (MainApplication) getApplication();

    remoteConfig = FirebaseRemoteConfig.getInstance();
    remoteConfig.setDefaults(R.xml.remote_config_defaults);
    // Fetched values only take effect after onRemoteConfigFetched activates them; until then
    // getLong reads the XML defaults.
    remoteConfig.fetch(TWELVE_HOURS_IN_SECONDS).addOnCompleteListener(this::onRemoteConfigFetched);

    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId(getResources().getString(R.string.app_ad_unit_id_interstitial));
    interstitialAd.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
        Log.i("== RadioActivity ->", "=== onAdClosed()");
        // Reloads right away so the next ad is ready, then starts the station that playRadio held
        // back while the ad was shown.
        loadInterstitialAd();
        startPlayback();
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        Log.i("== RadioActivity ->", "=== onAdFailedToLoad()");
      }

      @Override
      public void onAdLoaded() {
        Log.i("== RadioActivity ->", "=== onAdLoaded()");
      }
    });
    loadInterstitialAd();

    playerFragment =
        (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
    stationsFragment = (AllRadiosFragment) Fragment.instantiate(this, AllRadiosFragment.class.getName());
    favoritesFragment = (FavoritesFragment) Fragment.instantiate(this, FavoritesFragment.class.getName());

    // The list must be in the application object before setupPager, because the starting page
    // depends on whether any favorites exist.
    List<Radio> radios = RadioDatabase.INSTANCE.getAllRadios(this);
    app.setRadios(radios);

    // Opens on the favorites page (1) when there is at least one favorite, otherwise on all
    // stations (0).
    setupPager(app.getFavoriteRadios().isEmpty() ? 0 : 1);
    setupSlidingPanel();
    // Binding is asynchronous; radioService stays null until onServiceConnected runs.
    bindRadioService();
    createRecordConnection();

    noisyReceiver = new NoisyReceiver();
    // The receiver registered here and the observer below are unregistered in onDestroy.
    registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    settingsObserver = new VolumeObserver(this, new Handler(), playerFragment);
    getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.i("== RadioActivity ->", "=== onCreateOptionsMenu() => " + toString());
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main, menu);
    return true;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null) {
      // A missing "page" extra falls back to page 0, the full station list.
      int pageNumber = intent.getIntExtra("page", 0);
      // Collapse the player panel before switching to the requested page
      slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
      pager.setCurrentItem(pageNumber, true);
    }
  }

  @Override
  public void onDestroy() {
    Log.i("== RadioActivity ->", "=== onDestroy() => " + toString());
    // Saves the radio list; the save runs on after the activity is gone.
    persistRadios();

    if (radioBound) {
      unbindService(radioConnection);
      radioBound = false;
    }
    // A recording in progress is stopped and stored, as the record service is bound to this screen.
    if (recording) {
      stopRecording();
    }
    // Dropping the listener keeps a late ad event from calling startPlayback on a destroyed
    // screen.
    interstitialAd.setAdListener(null);
    interstitialAd = null;
    unregisterReceiver(noisyReceiver);
    getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);

    // Stops a reload still in flight so onLoadFinished cannot touch the fragments afterwards.
    if (radiosTask != null) {
      radiosTask.cancel(true);
      radiosTask = null;
    }

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.i("== RadioActivity ->", "=== onOptionsItemSelected() => " + toString());
    if (item.getItemId() == R.id.action_refresh) {
      startRadiosUpdate(app.getRadios());
      return true;
    }
    if (item.getItemId() == R.id.action_settings) {
      Intent settingsIntent = new Intent(this, SettingsActivity.class);
      startActivity(settingsIntent);
      return true;
    }
    if (item.getItemId() == R.id.action_about) {
      Intent aboutIntent = new Intent(this, AboutActivity.class);
      startActivity(aboutIntent);
      return true;
    }
    if (item.getItemId() == R.id.action_share) {
      Utils.shareApp(this);
      return true;
    }
    if (item.getItemId() == R.id.action_exit) {
      showExitDialog();
      return false;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onLoadFinished(List<Radio> radios) {
    // A null or empty result keeps the previous list and only reports failure; the lists are
    // refreshed either way.
    if (radios != null && !radios.isEmpty()) {
      Toast.makeText(this, getString(R.string.app_radios_update_done_ok), Toast.LENGTH_SHORT)
          .show();
      app.setRadios(radios);
    } else {
      Toast.makeText(this, getString(R.string.app_radios_update_done_ko), Toast.LENGTH_SHORT)
          .show();
    }

    // Refresh the view
    stationsFragment.refresh();
    favoritesFragment.refresh();
    stationsFragment.hideRefreshing();
  }

  @Override
  public void onBackPressed() {
    Log.i("== RadioActivity ->", "=== onBackPressed() => " + toString());
    showExitDialog();
  }

  @Override
  public void onRefresh() {
    startRadiosUpdate(app.getRadios());
  }

  @Override
  public void onRadioSelected(Radio radio) {
    if (recording) {
      stopRecording();
    }
    playRadio(radio);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
      // An empty grantResults array (an interrupted request) is treated the same as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission has been granted. Start recording.
        Log.i("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission request was granted.");
        startRecording();
      } else {
        // Permission request was denied.
        Log.e("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission request was denied.");
      }
    }
  }

  @Override
  public void record() {
    // Recording needs a station; without one the button does nothing.
    if (currentRadio == null) {
      return;
    }
    if (recording) {
      stopRecording();
    } else {
      startRecordingIfPermitted();
    }
  }

  @Override
  public void onFavoritesReordered() {
    // Swiping between pages is turned back on once the drag that disabled it has ended.
    pager.setPagingEnabled(true);
  }

  @Override
  public void onRadioClicked(Radio radio) {
    if (recording) {
      stopRecording();
    }
    playRadio(radio);
  }

  @Override
  public void onLoadStarted() {
    stationsFragment.showRefreshing();
    // The shift below is 1000 × 3600 = 3,600,000 ms, subtracted from the stored value in
    // milliseconds.
    Toast.makeText(this, getString(R.string.app_radios_update_title), Toast.LENGTH_SHORT).show();
    // Shift the stored last update date back by one hour
    AlarmPreferences.setLastUpdateDate(this, AlarmPreferences.getLastUpdateDate(this) - 1000L * 3600);
  }

  @Override
  public void onFavoritesDragStarted() {
    // Paging is turned off while a favorite is dragged so the drag gesture does not switch pages.
    pager.setPagingEnabled(false);
  }

  @Override
  public void onFavoriteChanged(Radio radio) {
    // The player panel is refreshed for the playing station, not for the radio passed in, which
    // may differ.
    if (currentRadio != null) {
      playerFragment.onFavoriteChanged(currentRadio);
    }
    stationsFragment.refresh();
    favoritesFragment.refresh();
  }

  @Override
  public void toggleFavorite() {
    if (currentRadio != null) {
      // Flips the stored favorite flag, then refreshes the player and both lists so they agree.
      if (currentRadio.isFavorite()) {
        RadioDatabase.INSTANCE.removeFromFavorites(this, currentRadio);
      } else {
        RadioDatabase.INSTANCE.addToFavorites(this, currentRadio);
      }
      playerFragment.onFavoriteChanged(currentRadio);
      stationsFragment.refresh();
      favoritesFragment.refresh();
    }
  }

  @Override
  public void next() {
    if (currentRadio == null) {
      return;
    }
    if (recording) {
      stopRecording();
    }
    // Neighbour lookup is delegated to the application object's station list.
    Radio nextRadio = app.getNextRadio(currentRadio);
    playRadio(nextRadio);
  }

  @Override
  public void share() {
    if (currentRadio != null) {
      Utils.shareRadio(this, currentRadio);
    } else {
      Utils.shareApp(this);
    }
  }

  @Override
  public void previous() {
    if (currentRadio == null) {
      return;
    }
    if (recording) {
      stopRecording();
    }
    Radio previousRadio = app.getPreviousRadio(currentRadio);
    playRadio(previousRadio);
  }

  @Override
  public void playPause() {
    if (currentRadio == null) {
      return;
    }
    if (recording) {
      stopRecording();
    }
    // playPause() toggles between playing and paused.
    if (!radioService.isPlaying()) {
      radioService.play();
    } else {
      radioService.pause();
    }
  }

  @Override
  public void stop() {
    if (currentRadio == null) {
      return;
    }
    if (recording) {
      stopRecording();
    }
    // Any recording is ended first, because it depends on the stream that is being stopped.
    radioService.stop();
  }

  private void loadInterstitialAd() {
    // Load errors are only logged; playRadio later retries when no ad is loaded or loading.
    AdRequest adRequest = Utils.createAdRequest();
    try {
      interstitialAd.loadAd(adRequest);
    } catch (Exception e) {
      Log.e("== RadioActivity ->", "Error when loading the Interstitial Ad: " + e.getMessage());
    }
  }

  private void setupPager(int position) {
    // Page order is fixed: index 0 is all stations, index 1 favorites, matching the positions used
    // in onCreate.
    List<RadioPagerAdapter.Refreshable> fragments = new ArrayList<>(2);
    fragments.add(stationsFragment);
    fragments.add(favoritesFragment);

    pagerAdapter = new RadioPagerAdapter(super.getSupportFragmentManager(), fragments);
    pager = super.findViewById(R.id.mainPager);

    // Without the pager view no listener is attached, so page changes neither persist nor
    // reselect.
    if (pager != null) {
      pager.setAdapter(pagerAdapter);
      pager.setCurrentItem(position, true);
      pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          // Returning to the full list scrolls it back to the station being played.
          if (position == 0) {
            // Select the current radio in the list
            stationsFragment.selectRadio(currentRadio);
          }
          // Every page switch saves the station list, so favorite changes are stored without
          // waiting for onDestroy.
          persistRadios();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
    }

    CirclePageIndicator pagerIndicator = findViewById(R.id.mainPagerIndicator);

    if (pagerIndicator != null) {
      pagerIndicator.setViewPager(pager);
      pagerIndicator.setCurrentItem(position);

      // Each page selected through the indicator refreshes its fragment, casting the adapter item
      // back to Refreshable.
      pagerIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          super.onPageSelected(position);
          ((RadioPagerAdapter.Refreshable) pagerAdapter.getItem(position)).refresh();
        }
      });
    }
  }

  private void bindRadioService() {
    radioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        RadioService.Binder binder = (RadioService.Binder) service;
        radioService = binder.getService();
        radioBound = true;
        radioService.setCallback(playerFragment);

        // Autoplay happens only when the launching intent carries "start" set to true and a
        // "radioNumber" extra.
        Boolean startPlayback =
            (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("start"));
        if (startPlayback) {
          Serializable extra = getIntent().getExtras().getSerializable("radioNumber");
          if (extra != null) {
            // The serializable extra is unboxed as an int and used as the station number for
            // app.getRadio.
            int radioNumber = (int) extra;
            currentRadio = app.getRadio(radioNumber);
            startPlayback();
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; radioService keeps its last reference.
        radioBound = false;
      }
    };

    Intent serviceIntent = new Intent(this, RadioService.class);
    bindService(serviceIntent, radioConnection, BIND_AUTO_CREATE);
  }

  private void createRecordConnection() {
    recordConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        RecordService.Binder binder = (RecordService.Binder) service;
        recordService = binder.getService();
        recordBound = true;
        recordService.setCallback(playerFragment);
        recordService.startRecording();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        recordBound = false;
      }
    };
  }

  private void setupSlidingPanel() {
    slidingPanel = findViewById(R.id.slidingLayout);
    slidingPanel.addPanelSlideListener(
        new SlidingUpPanelLayout.PanelSlideListener() {
          @Override
          public void onPanelSlide(View panel, float slideOffset) {
          }

          @Override
          public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // Expands the player only for a drag that starts from the collapsed state; reaching
            // COLLAPSED restores the compact view and refreshes favorites.
            if (newState.equals(SlidingUpPanelLayout.PanelState.DRAGGING)
                && previousState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
              playerFragment.showExpanded();
            } else if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
              playerFragment.showCollapsed();
              favoritesFragment.refresh();
            }
          }
        });

    // Tapping the faded area outside the expanded panel collapses it.
    slidingPanel.setFadeOnClickListener(this::collapsePanel);
  }

  private void collapsePanel(View view) {
    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
  }

  private void onRemoteConfigFetched(@NonNull Task<Void> task) {
    if (task.isSuccessful()) {
      Log.d("== RadioActivity ->", "Remote Config Fetch Succeeded");
      // Makes the fetched values visible to later getLong calls such as the ad interval.
      remoteConfig.activateFetched();
    } else {
      Log.d("== RadioActivity ->", "Remote Config Fetch failed");
    }
  }

  private void showExitDialog() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setTitle(getString(R.string.app_name));
    // Three choices: cancel closes the dialog, minimize moves the task to the background, exit
    // closes the service and the screen.
    alertDialogBuilder
        .setMessage(getString(R.string.app_exit_confirmation_message))
        .setNegativeButton(getString(R.string.action_cancel_label), (dialog, id) -> dialog.dismiss())
        .setNeutralButton(getString(R.string.action_minimize_label), this::minimizeApp)
        .setPositiveButton(getString(R.string.action_exit_label), this::exitApp);
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  private void minimizeApp(DialogInterface dialog, int id) {
    Toast.makeText(this, getString(R.string.app_minimize_message), Toast.LENGTH_SHORT)
        .show();
    dialog.dismiss();

    // false keeps the move limited to this task's root activity only; playback in the service is
    // not touched.
    moveTaskToBack(false);
  }

  private void exitApp(DialogInterface dialog, int id) {
    dialog.dismiss();
    Toast.makeText(getApplicationContext(), getString(R.string.app_exit_done_message), Toast.LENGTH_SHORT)
        .show();
    // The "action_close" action is handed to RadioService through startService.
    Intent serviceIntent = new Intent(this, RadioService.class);
    serviceIntent.setAction("action_close");
    startService(serviceIntent);
    finish();
    // After finishing, the home screen is launched so the user lands outside the app.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  private void requestStoragePermission() {
    // When Android asks for an explanation, the request is deferred until the user taps OK on an
    // indefinite Snackbar; otherwise it is made at once.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

      Snackbar.make(slidingPanel, "WRITE_EXTERNAL_STORAGE access is required to start recording.",
              Snackbar.LENGTH_INDEFINITE)
          .setAction(
              "OK",
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  ActivityCompat.requestPermissions(
                      RadioActivity.this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      WRITE_EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                }
              })
          .show();
    } else {
      Log.e("== RadioActivity ->", "Permission is not available. Requesting WRITE_EXTERNAL_STORAGE permission.");
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
              WRITE_EXTERNAL_STORAGE_PERMISSION_CONSTANT);
    }
  }

  private void startRecordingIfPermitted() {
    // With permission held, it behaves like record(): it stops an active recording or starts one;
    // without it, the answer arrives later in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission is available. Starting recording.");
      if (currentRadio == null) {
        return;
      }
      if (recording) {
        stopRecording();
      } else {
        startRecording();
      }
    } else {
      requestStoragePermission();
    }
  }

  /**
   * Example with a remote interval of 3: adCounter holds 0, 1, 2, 3, 4 on successive calls, and
   * old value % 3 == 1 holds at 1 and 4, so the 2nd and 5th stations trigger an ad when one is
   * loaded.
   */
  private void playRadio(final Radio radio) {
    currentRadio = radio;

    // Fetch the Ad interval param
    long interval = remoteConfig.getLong("nbr_played_radios_interstitial");

    // onAdClosed will take care of starting the playback
    if (adCounter++ % interval == 1 && interstitialAd.isLoaded()) {
      // Playback is not started here; the ad listener's onAdClosed starts it for currentRadio.
      interstitialAd.show();
    } else {
      if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
        // Try loading the ad, so maybe later on it will be ready
        loadInterstitialAd();
      }
      // Without a ready ad the station plays at once, and a background ad load is started if none
      // is loaded or loading.
      startPlayback();
    }
    // Update current radio position in the station list
    stationsFragment.selectRadio(radio);
  }

  private void startRecording() {
    // Recording only starts over a stream that is already playing; otherwise the user gets a toast
    // and the flag stays false.
    if (radioService.isPlaying()) {
      recording = true;
      Intent intent = new Intent(RadioActivity.this, RecordService.class);
      intent.putExtra("radio", currentRadio);
      // The station travels in the bind intent; RecordService's onServiceConnected then starts the
      // actual recording.
      bindService(intent, recordConnection, BIND_AUTO_CREATE);
    } else {
      Toast.makeText(
              RadioActivity.this,
              getString(R.string.media_player_state_record_no_radio_playing),
              Toast.LENGTH_SHORT)
          .show();
    }
  }

  private void stopRecording() {
    // A bind whose connection has not arrived yet is released too, so it never starts recording;
    // the flag is cleared, so stop is safe to call repeatedly.
    if (recording) {
      // Releasing the only binding to RecordService is what ends the recording.
      unbindService(recordConnection);
      recordBound = false;
    }
    recording = false;
  }

  private void startPlayback() {
    // Always plays currentRadio, so callers must set it first, as playRadio and the autoplay path
    // do.
    radioService.setRadio(currentRadio);
    radioService.play();
  }

  private void startRadiosUpdate(List<Radio> currentRadios) {
    // A running reload is cancelled so its results cannot overwrite those of the new one.
    if (radiosTask != null) {
      radiosTask.cancel(true);
      radiosTask = null;
    }

    // This activity is both the context and the listener, receiving onLoadStarted and
    // onLoadFinished.
    radiosTask = new RadioListLoadTask(this, this);
    radiosTask.execute(currentRadios);
  }

  private void persistRadios() {
    // The previous save task is asked to cancel before the new one is started.
    if (persistTask != null) {
      persistTask.cancel(true);
      persistTask = null;
    }

    // The list reference is read now, when the save is queued; the write happens later in the
    // background.
    persistTask = new PersistRadiosTask(this, app.getRadios());
    persistTask.execute();
  }

  /**
   * Static so it holds no implicit reference to the activity; the background thread writes the
   * given list and logs the number of stations updated.
   */
  private static class PersistRadiosTask extends AsyncTask<Void, Void, String> {
    /**
     * Held weakly so a pending save does not keep the destroyed activity in memory.
     */
    private WeakReference<Context> contextRef;
    private List<Radio> radios;

    PersistRadiosTask(Context context, List<Radio> radios) {
      this.contextRef = new WeakReference<>(context);
      this.radios = radios;
    }

    @Override
    protected String doInBackground(Void... voids) {
      // The count reported by updateRadios is only logged; the task's result is always null.
      int count = RadioDatabase.INSTANCE.updateRadios(contextRef.get(), radios);
      Log.d("== RadioActivity ->", count + " stations persisted");
      return null;
    }
  }
}
