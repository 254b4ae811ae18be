/*
 * Keeps the app's station list, sorted by position whenever it is set. It answers lookups by
 * number and for the favorites, and finds the station before or after one, wrapping at the ends.
 * It also sets up the image loader once for the process.
 */
package fm.webradio.mobile.android;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fm.webradio.mobile.android.model.Radio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the station list in position order, the order that dragging the lists saves.
 */
public class MainApplication extends Application {

    private List<Radio> radios = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void setRadios(List<Radio> radios) {
        List<Radio> sorted = new ArrayList<>(radios);
        // Sorts a copy, so the caller's list keeps its own order.
        Collections.sort(sorted, Comparator.comparingInt(Radio::getPosition));
        this.radios = sorted;
    }

    /**
     * A new list on each call: the station list adapter clears and refills the list it is given.
     */
    public List<Radio> getRadios() {
        return new ArrayList<>(radios);
    }

    public List<Radio> getFavoriteRadios() {
        List<Radio> favorites = new ArrayList<>();
        for (Radio radio : radios) {
            if (radio.isFavorite()) {
                favorites.add(radio);
            }
        }
        return favorites;
    }

    /**
     * Returns the first station with that number, or null when none has it.
     */
    public Radio getRadio(int number) {
        for (Radio radio : radios) {
            if (radio.getNumber() == number) {
                return radio;
            }
        }
        return null;
    }

    public Radio getNextRadio(Radio radio) {
        // Wraps around: with 3 stations, the one after index 2 is index 0. A station not in the
        // list (index -1) gives the first.
        return radios.get((radios.indexOf(radio) + 1) % radios.size());
    }

    public Radio getPreviousRadio(Radio radio) {
        // Adding size keeps the sum non-negative: with 3 stations, the one before index 0 is (0 -
        // 1 + 3) % 3 = 2.
        return radios.get((radios.indexOf(radio) - 1 + radios.size()) % radios.size());
    }
}
