/*
 * Plain holder of four string tags, filled by FileTrackInfoTask.read.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * The tags read from an audio file; a tag the file lacks is null.
 */
public class FileMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
