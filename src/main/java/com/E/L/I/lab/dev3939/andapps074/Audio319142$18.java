package com.E.L.I.lab.dev3939.andapps074;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio319142 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio319142 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio319142.clearTrackInfoViews(activity);
        // The panel is updated before the fields are set, unlike TrackInfoCallback, which updates
        // it after binding.
        Audio319142.updateTrackInfoPanel(activity);
        // show only the item's own title and description
        activity.trackInfoTitle = this.item.title;
        // Only title and description are shown; all other fields are emptied.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // bind track info data and show it
        Audio319142.bindTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
