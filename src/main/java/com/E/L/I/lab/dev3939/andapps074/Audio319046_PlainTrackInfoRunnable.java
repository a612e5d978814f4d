/*
 * Shows the Audio319046 track info dialog from the item's own data alone, with no fetched
 * metadata. It follows the same steps in the same order as the metadata callback's null path:
 * remove the progress dialog, clear the task, write the trackInfo fields, then show
 * DIALOG_TRACK_INFO.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class Audio319046_PlainTrackInfoRunnable implements Runnable {
                final Audio319046 activity;
                final AudioItem item;

                Audio319046_PlainTrackInfoRunnable(Audio319046 activity, AudioItem item) {
                    this.activity = activity;
                    this.item = item;
                }

                @Override
                public void run() {
                    // Opens dialog 2 with only the item's title and description; artist, album,
                    // year and shoutcast are cleared to empty strings.
                    this.activity.removeDialog(Audio319046.DIALOG_GETTING_TRACK_INFO);
                    this.activity.clearTrackInfoTask();
                    // Title and description are copied from the AudioItem exactly as it holds
                    // them, null included.
                    this.activity.trackInfoTitle = this.item.title;
                    this.activity.trackInfoArtist = "";
                    this.activity.trackInfoAlbum = "";
                    this.activity.trackInfoYear = "";
                    this.activity.trackInfoShoutcast = "";
                    this.activity.trackInfoDescription = this.item.description;
                    this.activity.trackInfoScrollY = 0;
                    // showingTrackInfo is already true when showDialog runs.
                    this.activity.showingTrackInfo = true;
                    this.activity.showDialog(Audio319046.DIALOG_TRACK_INFO);
                }
            }
