package com.E.L.I.lab.dev3939.andapps074;

final class Audio319046$18 implements Runnable {
                final Audio319046 this$0;
                final AudioItem val$item;

                Audio319046$18(Audio319046 audio319046, AudioItem audioitem) {
                    this.this$0 = audio319046;
                    this.val$item = audioitem;
                }

                @Override
                public void run() {
                    // Opens dialog 2 with only the item's title and description; artist, album,
                    // year and shoutcast are cleared to empty strings.
                    this.this$0.removeDialog(3);
                    this.this$0.playlistTaskClear();
                    this.this$0.trackInfoTitle = this.val$item.title;
                    this.this$0.trackInfoArtist = "";
                    this.this$0.trackInfoAlbum = "";
                    this.this$0.trackInfoYear = "";
                    this.this$0.trackInfoShoutcast = "";
                    this.this$0.trackInfoDescription = this.val$item.description;
                    this.this$0.trackInfoScrollY = 0;
                    this.this$0.showingTrackInfo = true;
                    this.this$0.showDialog(2);
                }
            }
