/*
 * Handles a finished file metadata lookup for one AudioItem on an Audio319046 activity.
 * onTrackInfo first removes the DIALOG_GETTING_TRACK_INFO dialog and calls clearTrackInfoTask. It
 * then copies the item's title and description and the lookup's artist, album and year into the
 * activity's trackInfo fields. Last, it shows DIALOG_TRACK_INFO, whose contents come from those
 * shared fields.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fills the outer activity's trackInfo fields from one AudioItem plus the fetched TrackInfo, then
 * opens dialog 2.
 */
final class Audio319046_FileInfoCallback implements InfoCallback {

                final Audio319046 activity;
                /**
                 * The item whose title and description are shown; the fetched metadata never
                 * supplies them.
                 */
                final AudioItem item;

                Audio319046_FileInfoCallback(Audio319046 activity, AudioItem item) {
                    this.activity = activity;
                    this.item = item;
                }

                @Override
                public void onTrackInfo(FileMetadata trackinfo) {
                    this.activity.removeDialog(Audio319046.DIALOG_GETTING_TRACK_INFO);
                    // clearTrackInfoTask is called on every result, null or not, before any field
                    // is written.
                    this.activity.clearTrackInfoTask();
                    this.activity.trackInfoTitle = this.item.title;
                    // A null TrackInfo still opens the dialog, with artist, album and year set to
                    // empty strings rather than null.
                    if (trackinfo != null) {
                        this.activity.trackInfoArtist = trackinfo.artist;
                        this.activity.trackInfoAlbum = trackinfo.album;
                        this.activity.trackInfoYear = trackinfo.year;
                    } else {
                        this.activity.trackInfoArtist = "";
                        this.activity.trackInfoAlbum = "";
                        this.activity.trackInfoYear = "";
                    }
                    this.activity.trackInfoShoutcast = "";
                    this.activity.trackInfoDescription = this.item.description;
                    // The scroll offset and showingTrackInfo are reset for each new dialog,
                    // whatever an earlier track left in them.
                    this.activity.trackInfoScrollY = 0;
                    this.activity.showingTrackInfo = true;
                    // Dialog 2 is shown last, after every trackInfo field and showingTrackInfo
                    // have been set.
                    this.activity.showDialog(Audio319046.DIALOG_TRACK_INFO);
                }
            }
