package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a bundled track, given as an AssetFileDescriptor, as
 * StreamInfoTask does for a URL. The descriptor is closed once the retriever has it.
 */
class AssetInfoTask extends StreamInfoTask {

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        try (AssetFileDescriptor afd = (AssetFileDescriptor) source) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }
}
