/*
 * Operations on the stored radio list, implemented by RadioDatabase, whose fetchRadios uses the
 * string as the full list URL and derives the logo base from it.
 */
package fm.webradio.mobile.android.recording;

import android.content.Context;

import fm.webradio.mobile.android.model.Radio;

import java.util.List;

public interface RadioRepository {

    void addToFavorites(Context context, Radio radio);

    List<Radio> getAllRadios(Context context);

    void removeFromFavorites(Context context, Radio radio);

    void deleteRadios(Context context, List<Integer> numbers);

    int updateRadios(Context context, List<Radio> radios);

    void syncRadios(Context context, List<Radio> radios);

    List<Radio> fetchRadios(Context context, String baseUrl);
}
