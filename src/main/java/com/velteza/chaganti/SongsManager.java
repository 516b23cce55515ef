package com.velteza.chaganti;

import java.util.ArrayList;
import java.util.HashMap;

public class SongsManager {

	// One playlist for the whole app: Player adds to it and MusicService plays from it, each
	// through its own SongsManager.
	private static final ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();

	public void addSong(String title, String url) {
		HashMap<String, String> song = new HashMap<String, String>();
		song.put("songTitle", title);
		song.put("songPath", url);
		songsList.add(song);
	}

	public void clearList() {
		songsList.clear();
	}

	public int playListSize() {
		return songsList.size();
	}

	public ArrayList<HashMap<String, String>> getPlayList() {
		return songsList;
	}
}
