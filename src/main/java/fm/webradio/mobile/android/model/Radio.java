/*
 * Models one radio station as a Serializable bean, so it can be put into Intents and Bundles.
 * Identity rests on the station number alone: equals and hashCode ignore id, name, url, favorite
 * and the rest, so objects with the same number are interchangeable in sets and maps, and toString
 * yields only the name.
 */
package fm.webradio.mobile.android.model;

import java.io.Serializable;

public class Radio implements Serializable {

    private boolean favorite;
    /**
     * Database row id. RecordingDao stores it as record.radio_id and reads it back from radio._id,
     * so it is distinct from number.
     */
    private int id;
    private String logo;
    private String name;
    private int number;
    private int position;
    private int state;
    private String url;

    public Radio() {
    }

    /**
     * The id stays 0 here until setId is called.
     */
    public Radio(int number, String name, String logo, String url, int position, int state) {
        super();
        this.number = number;
        this.name = name;
        this.logo = logo;
        this.url = url;
        this.position = position;
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public final String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (Radio.class != object.getClass()) {
            return false;
        } else {
            Radio radio = (Radio) object;
            return (number == radio.number);
        }
    }

    public int getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public int hashCode() {
        // Hashes only number, in line with equals; number 5 gives 36.
        return 31 + number;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return name;
    }

}
