package com.E.L.I.lab.dev3939.andapps074;

/**
 * How AudioService plays a track. The screens pass its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /** through android.media.MediaPlayer: assets and cached files from disk, the rest from its URL */
    STREAM
}
