/*
 * Plain holder that the info task fills field by field and the screens read. A fresh instance
 * starts with every count at 0 and songTitle empty, equal to empty() in value, so only the
 * reference check tells "nothing read" apart.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * A stream's Shoutcast/ICY information. empty() stands for "nothing could be read" and is one
 * shared object, so the screens compare it by reference.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 0 when the stream is offline, otherwise online */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it; readers use getSongTitle.
     */
    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** @return the song now playing; "" when not known */
    public String getSongTitle() {
        return songTitle;
    }
}
