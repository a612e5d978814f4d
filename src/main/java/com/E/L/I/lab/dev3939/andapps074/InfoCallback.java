/*
 * A single-method, package-private callback that delivers a FileMetadata result.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Receives the tags read from a track's file; null when they could not be read.
 */
interface InfoCallback {
    void onTrackInfo(FileMetadata trackInfo);
}
