package com.E.L.I.lab.dev3939.andapps074;

final class TrackInfoCallback implements com.E.L.I.lab.dev3939.andapps074.InfoCallback {

	final com.E.L.I.lab.dev3939.andapps074.Audio319059 audio;
	final com.E.L.I.lab.dev3939.andapps074.AudioItem item;
	
	TrackInfoCallback(final com.E.L.I.lab.dev3939.andapps074.Audio319059 audio, final com.E.L.I.lab.dev3939.andapps074.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(final com.E.L.I.lab.dev3939.andapps074.TrackInfo trackInfo) {
		audio.removeDialog(3);
		com.E.L.I.lab.dev3939.andapps074.Audio319059.access$5100(audio);
		audio.trackTitle = item.title;
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		com.E.L.I.lab.dev3939.andapps074.Audio319059.access$4900(audio);
		audio.showingTrackInfo = true;
		com.E.L.I.lab.dev3939.andapps074.Audio319059.access$5300(audio);
		audio.showDialog(2);
	}
}
