package com.E.L.I.lab.dev3939.andapps074;

final class Audio318446_PlainTrackInfoRunnable implements Runnable {
                final Audio318446 activity;
                final AudioItem item;

                Audio318446_PlainTrackInfoRunnable(Audio318446 activity, AudioItem item) {
                    this.activity = activity;
                    this.item = item;
                }

                @Override
                public void run() {
                    // Opens dialog 2 with only the item's title and description; artist, album,
                    // year and shoutcast are cleared to empty strings.
                    this.activity.removeDialog(Audio318446.DIALOG_GETTING_TRACK_INFO);
                    this.activity.clearTrackInfoTask();
                    this.activity.trackInfoTitle = this.item.title;
                    this.activity.trackInfoArtist = "";
                    this.activity.trackInfoAlbum = "";
                    this.activity.trackInfoYear = "";
                    this.activity.trackInfoShoutcast = "";
                    this.activity.trackInfoDescription = this.item.description;
                    this.activity.trackInfoScrollY = 0;
                    this.activity.showingTrackInfo = true;
                    this.activity.showDialog(Audio318446.DIALOG_TRACK_INFO);
                }
            }
