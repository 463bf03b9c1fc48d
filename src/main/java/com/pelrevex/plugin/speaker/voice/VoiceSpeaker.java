/*
 * Plays each queued list of clip names as one announcement on a single background thread, so two
 * announcements never run at once. putQueue only hands the list to that thread. speak opens each
 * clip from the app's assets, starts it, then sleeps until the next clip should begin, a time
 * shaped by playRatio and the min/max bounds. Every player is kept until the whole list is done,
 * and then all are released together.
 */
package com.pelrevex.plugin.speaker.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.pelrevex.plugin.speaker.tools.LogTool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that plays queued announcements one after another on one background
 * thread. Each clip name is played from the asset sound/tts_name.mp3; the next clip of an
 * announcement starts once the play ratio of the current one has played, and the next announcement
 * only after the last clip has ended.
 */
public class VoiceSpeaker {
    /**
     * Declared volatile to go with the check, lock, check in getInstance, so another thread never
     * sees a half-built object. Only the first caller's context is ever kept.
     */
    private static volatile VoiceSpeaker mVoiceSpeaker;
    private ExecutorService mExecutorService;
    private Context mContext;

    /**
     * With the defaults, ratio 1 and both bounds 0, the cut is always 0, so each clip plays in
     * full before the next one starts.
     */
    private float playRatio = 1f;
    private int minPlayEnd = 0;
    private int maxPlayEnd = 0;

    private VoiceSpeaker(Context context) {
        mContext = context;
        // With one thread, each speak call, including its final sleep, ends before the next queued
        // list begins.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public static VoiceSpeaker getInstance(Context context) {
        if (mVoiceSpeaker == null) {
            synchronized (VoiceSpeaker.class) {
                if (mVoiceSpeaker == null) {
                    mVoiceSpeaker = new VoiceSpeaker(context);
                }
            }
        }
        return mVoiceSpeaker;
    }

    /**
     * 播放到多少比例时开始播放下一段
     */
    public void setPlayRatio(float playRatio) {
        this.playRatio = playRatio;
    }

    /**
     * 每段结尾被截去的时长（毫秒）限制在 min 与 max 之间
     */
    public void setMinMaxPlayEnd(int min, int max) {
        this.minPlayEnd = min;
        this.maxPlayEnd = max;
    }

    public void putQueue(final List<String> voiceList) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                speak(voiceList);
            }
        });
    }

    private void speak(List<String> voiceList) {
        List<MediaPlayer> players = new ArrayList<>();
        long rest = 0;
        for (String name : voiceList) {
            String path = String.format("sound/tts_%s.mp3", name);
            MediaPlayer player = new MediaPlayer();
            players.add(player);
            // try-with-resources closes the asset descriptor after the player has been set up and
            // started, whether that succeeded or not.
            try (AssetFileDescriptor afd = VoiceUtil.getAssetFileDescription(mContext, path)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player.prepare();
                LogTool.info("VoiceSpeaker speak: " + path);
                player.start();
            } catch (Exception e) {
                // 无法播放的片段跳过，继续播放后面的
                LogTool.error(e);
                // A clip that fails stays in players and is released at the end. rest keeps the
                // value from the last clip that did play.
                continue;
            }

            int duration = player.getDuration();
            // Worked example: duration 300, playRatio 0.9, min 0 and max 100. 300 × 0.1 rounds to
            // 30, and clamping to [0, 100] leaves 30, so the next clip starts after 270 ms and
            // rest is 30. The max is applied last, so it wins when it is below the min.
            long cut = Math.min(maxPlayEnd, Math.max(minPlayEnd, Math.round(duration * (1 - playRatio))));
            // A cut longer than the clip gives a sleep of 0, and the next clip starts at once.
            long playTime = Math.max(0, duration - cut);
            SystemClock.sleep(playTime);
            rest = duration - playTime;
        }

        // 等最后一段播完，播报之间不重叠
        SystemClock.sleep(rest);
        // Players are released only here because earlier ones may still be sounding their cut
        // tails.
        for (MediaPlayer player : players) {
            player.release();
        }
    }
}
