/*
 * Reads a track's title, artist, album and year: doInBackground passes its first argument to
 * read(), which fills a FileMetadata from a MediaMetadataRetriever and turns any failure into
 * null. The superclass, given the callback, passes the result on. read is static and
 * package-visible, so it can be used without a task.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file with MediaMetadataRetriever. The screen hands it the uri of a
 * remote track; the result is null when the file can't be read.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, FileMetadata> {

    public interface FileTrackInfoTaskCallback extends TrackInfoTask.Callback<FileMetadata> {
    }

    public FileTrackInfoTask(FileTrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected FileMetadata doInBackground(String... uris) {
        // Only the first uri is read.
        return read(uris[0]);
    }

    /**
     * @param source an AssetFileDescriptor, or a uri or path (this form of setDataSource reads
     *               http(s) uris as well as paths)
     * @return the file's tags; null when it can't be read
     */
    static FileMetadata read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
                // The offset and length limit reading to the descriptor's slice, as for an asset
                // stored inside a larger file.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } else {
                // Any other source is cast to String; a non-String throws ClassCastException, a
                // RuntimeException, so it also yields null. The empty header map adds no request
                // headers.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            FileMetadata metadata = new FileMetadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and on failure, so the retriever is always released; a failure
                // to release is ignored because the result is already decided.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
