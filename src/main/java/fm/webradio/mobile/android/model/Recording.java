/*
 * Describes one saved audio recording: its display name, the file holding the audio, start and end
 * times, and the Radio it came from. RecordingDao fills it when reading the record table and
 * derives endTime from the file's length when saving. It has no equals, so instances compare by
 * identity.
 */
package fm.webradio.mobile.android.model;

import java.io.Serializable;
import java.util.Date;

public class Recording implements Serializable {

    private Date endTime;
    private String filePath;
    private String name;
    private Radio radio;
    private Date startTime;

    public Date getEndTime() {
        return endTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Radio getRadio() {
        return radio;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setId(int id) {}

}
