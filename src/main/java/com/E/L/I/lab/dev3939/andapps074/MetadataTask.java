/*
 * Serves only as a namespace for FetchListener; the private constructor stops the class from being
 * instantiated.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * The stream metadata fetch, as its listeners see it.
 */
final class MetadataTask {

    private MetadataTask() {
    }

    /**
     * Receives a stream's metadata, or the page that could not be read with its error code.
     */
    interface FetchListener {
        void onResult(StreamMetadata result);

        void onError(String html, int code);
    }
}
