/*
 * Carries station details (id, name, genre, title and bitrate) in public fields that the getters
 * and setters also read and write; unlike Radio it is not Serializable.
 */
package fm.webradio.mobile.android.model;

public class StationInfo {

    public int bitrate;
    public int id;
    public String name;
    public String genre;
    public String title;

	public int getBitrate() {
		return bitrate;
	}

	public int getId() {
		return id;
	}

	public String getGenre() {
		return genre;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
