package com.E.L.I.lab.dev3939.andapps074;

/**
 * Listener for a metadata fetch for one AudioItem: a result is passed to the outer activity, and
 * some error codes keep the returned HTML.
 */
final class Audio319046$16 implements MetadataTask.FetchListener {
                final Audio319046 this$0;
                final AudioItem val$item;

                Audio319046$16(Audio319046 audio319046, AudioItem audioitem) {
                    this.this$0 = audio319046;
                    this.val$item = audioitem;
                }

                @Override
                public void onResult(StreamMetadata audioresult) {
                    this.this$0.showTrackInfo(this.val$item, audioresult);
                }

                @Override
                public void onError(String html, int code) {
                    // Only codes -1 and -3 store the HTML in lastHtml; any other code is ignored
                    // and leaves the previous value in place.
                    switch (code) {
                    case -1:
                    case -3:
                        this.this$0.lastHtml = html;
                        break;
                    }
                }
            }
