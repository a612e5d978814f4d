package com.E.L.I.lab.dev3939.andapps074;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset file, opened by the screen with AssetManager.openFd; closes
 * the descriptor when done. The result is null when the file can't be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, FileMetadata> {

    public AssetTrackInfoTask(FileTrackInfoTask.FileTrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected FileMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            return FileTrackInfoTask.read(descriptors[0]);
        } finally {
            try {
                descriptors[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
