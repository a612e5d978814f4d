/*
 * Passes the outcome of one metadata fetch to the activity: a result is shown as track info for
 * the stored item, and some errors keep the returned html.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class Audio318446_StreamInfoListener implements MetadataTask.FetchListener {
                final Audio318446 activity;
                final AudioItem item;

                Audio318446_StreamInfoListener(Audio318446 activity, AudioItem item) {
                    this.activity = activity;
                    this.item = item;
                }

                @Override
                public void onResult(StreamMetadata audioresult) {
                    this.activity.showTrackInfo(this.item, audioresult);
                }

                @Override
                public void onError(String html, int code) {
                    // Only codes -1 and -3 store the html on the activity; other codes are
                    // ignored.
                    switch (code) {
                    case -1:
                    case -3:
                        this.activity.lastBadHtml = html;
                        break;
                    }
                }
            }
