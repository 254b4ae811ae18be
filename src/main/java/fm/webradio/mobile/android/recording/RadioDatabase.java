/*
 * Reads and writes radios in the SQLite table radio opened through DatabaseHelper, and downloads
 * the radio list as JSON with OkHttp. Updates and deletes match rows by the radio's number, not
 * its _id. syncRadios merges a downloaded list into the table: it keeps each stored radio's
 * favorite flag and position, inserts unknown numbers, rewrites known ones and then deletes those
 * the server marks with state 0. Each method opens its own helper and closes it before returning,
 * and all work runs on the caller's thread, including the blocking HTTP call in fetchRadios.
 */
package fm.webradio.mobile.android.recording;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import fm.webradio.mobile.android.database.DatabaseHelper;
import fm.webradio.mobile.android.model.Radio;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioDatabase implements RadioRepository {

    /**
     * The single shared instance; the private constructor stops others being made.
     */
    public final static RadioRepository INSTANCE = new RadioDatabase();

    private RadioDatabase() {
    }

    private List<Radio> queryRadios(Context context, boolean favoritesOnly) {
        // With no matching rows this immutable empty list is returned, so callers must not add to
        // it.
        List<Radio> radios = Collections.emptyList();

        SQLiteOpenHelper databaseOpenHelper = new DatabaseHelper(context);
        SQLiteDatabase radioDatabase = databaseOpenHelper.getReadableDatabase();

        // Without favoritesOnly the null selection returns every row; with it, only rows whose
        // favorite column is 1.
        String selection = null;
        String[] selectionArgs = null;
        if (favoritesOnly) {
            selection = "favorite =?";
            selectionArgs = new String[]{"1"};
        }

        Cursor radiosCursor = radioDatabase.query("radio", new String[]{
                        "_id",
                        "number",
                        "name",
                        "logo",
                        "streamUrl",
                        "state",
                        "favorite",
                        "position"
                },
                selection,
                selectionArgs,
                null,
                null,
                "number ASC");

        // The column indexes below follow the projection order above, so changing that array means
        // changing these indexes too.
        if (radiosCursor.moveToFirst()) {
            radios = new ArrayList<>();
            while (!radiosCursor.isAfterLast()) {
                Radio radio = new Radio();
                radio.setId(radiosCursor.getInt(0));
                radio.setNumber(radiosCursor.getInt(1));
                radio.setName(radiosCursor.getString(2));
                radio.setLogo(radiosCursor.getString(3));
                radio.setUrl(radiosCursor.getString(4));
                radio.setState(radiosCursor.getInt(5));
                // favorite is stored as 1 or 0; any value other than 1 reads as false.
                radio.setFavorite(radiosCursor.getInt(6) == 1);
                radio.setPosition(radiosCursor.getInt(7));
                radios.add(radio);
                radiosCursor.moveToNext();
            }
        }
        radiosCursor.close();
        databaseOpenHelper.close();
        return radios;
    }

    private int updateRadio(Context context, Radio radio) {
        int updateResult = 0;
        // A null radio returns 0 without opening the database.
        if (radio != null) {
            SQLiteOpenHelper databaseOpenHelper = new DatabaseHelper(context);
            SQLiteDatabase radioDatabase = databaseOpenHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", radio.getName());
            values.put("logo", radio.getLogo());
            values.put("streamUrl", radio.getUrl());
            values.put("state", radio.getState());
            values.put("favorite", radio.isFavorite() ? 1 : 0);
            values.put("position", radio.getPosition());

            // Returns the number of rows changed, 0 when no row has this radio's number; the
            // number column itself is never rewritten.
            updateResult = radioDatabase.update("radio", values, "number =?", new String[]{String.valueOf(radio.getNumber())});

            databaseOpenHelper.close();
        }

        return updateResult;
    }

    @Override
    public void addToFavorites(Context context, Radio radio) {
        // The flag is set on the caller's object too, and every column is written from that
        // object, not just favorite.
        radio.setFavorite(true);
        updateRadio(context, radio);
    }

    @Override
    public List<Radio> getAllRadios(Context context) {
        return queryRadios(context, false);
    }

    @Override
    public void removeFromFavorites(Context context, Radio radio) {
        radio.setFavorite(false);
        updateRadio(context, radio);
    }

    @Override
    public void deleteRadios(Context context, List<Integer> radioNumbers) {
        SQLiteOpenHelper databaseOpenHelper = new DatabaseHelper(context);
        SQLiteDatabase radioDatabase = databaseOpenHelper.getWritableDatabase();
        // The numbers are joined into the IN list, so 3 and 7 give DELETE FROM radio WHERE number
        // IN (3,7); syncRadios calls this only with a non-empty list.
        radioDatabase.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)", "radio", "number", TextUtils.join(",", radioNumbers)));
        databaseOpenHelper.close();
    }

    @Override
    public int updateRadios(Context context, List<Radio> radios) {
        SQLiteOpenHelper databaseOpenHelper = new DatabaseHelper(context);
        SQLiteDatabase radioDatabase = databaseOpenHelper.getWritableDatabase();
        int updateResult = 0;
        for (Radio radio : radios) {
            ContentValues values = new ContentValues();
            values.put("name", radio.getName());
            values.put("logo", radio.getLogo());
            values.put("streamUrl", radio.getUrl());
            values.put("state", radio.getState());
            values.put("favorite", radio.isFavorite() ? 1 : 0);
            values.put("position", radio.getPosition());

            // Sums the affected rows, so radios with no stored row add 0: three radios of which
            // two are stored return 2.
            updateResult += radioDatabase.update("radio", values, "number =?", new String[]{String.valueOf(radio.getNumber())});
        }
        databaseOpenHelper.close();
        return updateResult;
    }

    @Override
    public void syncRadios(Context context, List<Radio> radiosServer) {
        // Retrieve all radios data stored in the app
        List<Radio> radiosDatabase = getAllRadios(context);

        // Index the stored radios by number, so we can check whether each server radio exists already
        SparseArray<Radio> storedRadios = new SparseArray<>(radiosDatabase.size());
        // Keyed by radio number; if two rows share a number, the later one is kept.
        for (Radio radioDatabase : radiosDatabase) {
            storedRadios.put(radioDatabase.getNumber(), radioDatabase);
        }

        List<Radio> newRadios = new ArrayList<>();
        List<Integer> deletedRadios = new ArrayList<>();
        List<Radio> updatedRadios = new ArrayList<>();

        for (Radio radioServer : radiosServer) {
            // Check if the radio number exists already in our radios database
            Radio storedRadio = storedRadios.get(radioServer.getNumber());
            if (storedRadio != null) {
                // The server copy takes the local favorite flag and position, so the user's
                // choices survive a sync; every other field comes from the server.
                radioServer.setFavorite(storedRadio.isFavorite());
                radioServer.setPosition(storedRadio.getPosition());
                updatedRadios.add(radioServer);
            } else {
                newRadios.add(radioServer);
            }
            // State 0 marks a radio for deletion whether it is new or stored, so a new radio with
            // state 0 is first inserted by saveRadios and then deleted. Stored radios missing from
            // the server list are left in place.
            if (radioServer.getState() == 0)
                deletedRadios.add(radioServer.getNumber());
        }
        // Save the new radios
        saveRadios(context, newRadios);
        // Update the radios which exist already
        updateRadios(context, updatedRadios);

        // Skipped when empty, so deleteRadios always gets at least one number.
        if (!deletedRadios.isEmpty()) {
            deleteRadios(context, deletedRadios);
        }
    }

    @Override
    public List<Radio> fetchRadios(Context context, String url) {
        List<Radio> radios = Collections.emptyList();

        // Logo paths are resolved against the folder of the list URL: for a/b/radios.json the base
        // is a/b/.
        String baseUrl = url.substring(0, url.lastIndexOf("/") + 1);

        try {

            OkHttpClient httpClient = new OkHttpClient();

            // The issuer of the app's signing certificate is sent as the KEY header
            String signature = "";
            try {
                // Every signing certificate is parsed and the last one that parses sets the header
                // value; one that fails to parse is printed and skipped.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature sig : packageInfo.signatures) {
                    byte[] signatureBytes = sig.toByteArray();

                    InputStream certStream = new ByteArrayInputStream(signatureBytes);
                    try {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                        X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(certStream);
                        signature = x509Certificate.getIssuerDN().toString();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.addHeader("KEY", signature);

            // A blocking call; Android throws NetworkOnMainThreadException if it runs on the main
            // thread.
            String json = httpClient.newCall(requestBuilder.build()).execute().body().string();

            // The body must be an object whose radios array holds objects with number, name, logo
            // and streamUrl; a missing field throws JSONException.
            JSONObject radiosObject = new JSONObject(json);
            JSONArray radiosArray = radiosObject.getJSONArray("radios");

            radios = new ArrayList<>(radiosArray.length());

            for (int i = 0; i < radiosArray.length(); i++) {
                JSONObject radioObject = radiosArray.getJSONObject(i);
                int number = radioObject.getInt("number");
                String name = radioObject.getString("name");
                String logo = baseUrl + radioObject.getString("logo");
                String streamUrl = radioObject.getString("streamUrl");
                // A missing or null state becomes 0, which syncRadios treats as a deletion.
                int state = radioObject.isNull("state") ? 0 : radioObject.getInt("state");
                // The starting position is one less than the number, so radio 1 sits at position
                // 0; syncRadios replaces it with the stored position for radios already known.
                int position = number - 1;
                radios.add(new Radio(number, name, logo, streamUrl, position, state));
            }
        } catch (Exception e) {
            // Any failure, network or parsing, is printed and swallowed: the result is the empty
            // list if it happens before the array is read, or the radios parsed so far if it
            // happens inside the loop.
            e.printStackTrace();
        }

        return radios;
    }

    public void saveRadios(Context context, List<Radio> radiosToSave) {
        // A null list does nothing; each radio becomes a new row, including its number and its
        // favorite flag as 1 or 0.
        if (radiosToSave != null) {
            SQLiteOpenHelper databaseOpenHelper = new DatabaseHelper(context);
            SQLiteDatabase radioDatabase = databaseOpenHelper.getWritableDatabase();

            for (Radio radio : radiosToSave) {
                ContentValues values = new ContentValues();
                values.put("number", radio.getNumber());
                values.put("name", radio.getName());
                values.put("logo", radio.getLogo());
                values.put("streamUrl", radio.getUrl());
                values.put("state", radio.getState());
                values.put("favorite", radio.isFavorite() ? 1 : 0);
                values.put("position", radio.getPosition());

                radioDatabase.insert("radio", null, values);
            }

            databaseOpenHelper.close();
        }
    }
}
