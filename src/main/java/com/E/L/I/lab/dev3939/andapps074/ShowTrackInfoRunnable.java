package com.E.L.I.lab.dev3939.andapps074;

final class ShowTrackInfoRunnable implements Runnable {

	final com.E.L.I.lab.dev3939.andapps074.Audio319059 audio;
	final com.E.L.I.lab.dev3939.andapps074.AudioItem item;

	ShowTrackInfoRunnable(final com.E.L.I.lab.dev3939.andapps074.Audio319059 audio, final com.E.L.I.lab.dev3939.andapps074.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		com.E.L.I.lab.dev3939.andapps074.Audio319059.access$5100(audio);
		com.E.L.I.lab.dev3939.andapps074.Audio319059.access$5300(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		com.E.L.I.lab.dev3939.andapps074.Audio319059.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
