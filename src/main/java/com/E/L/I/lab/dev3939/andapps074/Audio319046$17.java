package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fills the outer activity's trackInfo fields from one AudioItem plus the fetched TrackInfo, then
 * opens dialog 2.
 */
final class Audio319046$17 implements InfoCallback {

                final Audio319046 this$0;
                final AudioItem val$item;

                Audio319046$17(Audio319046 audio319046, AudioItem audioitem) {
                    this.this$0 = audio319046;
                    this.val$item = audioitem;
                }

                @Override
                public void onTrackInfo(FileMetadata trackinfo) {
                    this.this$0.removeDialog(3);
                    this.this$0.playlistTaskClear();
                    this.this$0.trackInfoTitle = this.val$item.title;
                    // A null TrackInfo still opens the dialog, with artist, album and year set to
                    // empty strings rather than null.
                    if (trackinfo != null) {
                        this.this$0.trackInfoArtist = trackinfo.artist;
                        this.this$0.trackInfoAlbum = trackinfo.album;
                        this.this$0.trackInfoYear = trackinfo.year;
                    } else {
                        this.this$0.trackInfoArtist = "";
                        this.this$0.trackInfoAlbum = "";
                        this.this$0.trackInfoYear = "";
                    }
                    this.this$0.trackInfoShoutcast = "";
                    this.this$0.trackInfoDescription = this.val$item.description;
                    this.this$0.trackInfoScrollY = 0;
                    this.this$0.showingTrackInfo = true;
                    // Dialog 2 is shown last, after every trackInfo field and showingTrackInfo
                    // have been set.
                    this.this$0.showDialog(2);
                }
            }
