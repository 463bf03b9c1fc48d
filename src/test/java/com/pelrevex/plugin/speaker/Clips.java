/*
 * Test helper that replaces the media player's info source with one that gives every clip 300 ms.
 * It logs, in call order, each clip's name and the uptime at which a player was given it. The
 * constructor maps every asset under sound to its name by its start offset, so a test can tell
 * which asset VoiceSpeaker opened. await polls until enough clips are logged.
 */
package com.pelrevex.plugin.speaker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part for the clips: serves each a length, and records in order which clip a
 * player was given (told apart by the clip's offset in the resources file) and when.
 */
final class Clips {
    static final int LENGTH = 300;

    final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

    Clips(Context context) throws IOException {
        final Map<DataSource, String> names = new HashMap<>();
        // File-descriptor data sources are keyed by offset only, so the key built below matches
        // the one VoiceSpeaker's setDataSource produces for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip@" + offset);
        for (String file : context.getAssets().list("sound")) {
            try (AssetFileDescriptor afd = context.getAssets().openFd("sound/" + file)) {
                // For example, "tts_header_1.mp3" becomes "header_1".
                names.put(DataSource.toDataSource("clip@" + afd.getStartOffset()), file.replaceAll("^tts_|\\.mp3$", ""));
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            times.add(SystemClock.uptimeMillis());
            // An offset that is not in the map logs null.
            played.add(names.get(source));
            return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        });
    }

    List<String> await(int count) throws InterruptedException {
        // Gives up after 100 × 50 ms = 5 s and returns the list as it stands, so a short list
        // fails the test's comparison instead of hanging.
        for (int i = 0; i < 100 && played.size() < count; i++) {
            Thread.sleep(50);
        }
        return played;
    }
}
