package fm.webradio.mobile.android.model;

/**
 * Plain holder with public fields plus accessors; both ways of access reach the same fields.
 */
public class StationInfo {

    public int bitrate;
    public int id;
    public String logo;
    public String name;
    public String url;

	public int getBitrate() {
		return bitrate;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	public String getUrl() {
		return url;
	}

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
