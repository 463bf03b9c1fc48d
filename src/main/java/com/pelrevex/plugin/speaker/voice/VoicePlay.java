/*
 * Turns a payment announcement (an optional header clip, an amount, a unit and an optional footer)
 * into a VoiceBuilder. VoiceTextTemplate expands the builder into a list of clip names, and that
 * list is queued on VoiceSpeaker for playback. One instance is shared across the process and is
 * created lazily by with(). start() is a separate sequential player: it plays the assets
 * sound/tts_<name>.mp3 one after another with a MediaPlayer and blocks its thread until the last
 * clip finishes or loading fails.
 */
package com.pelrevex.plugin.speaker.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.pelrevex.plugin.speaker.service.KeepAliveService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoicePlay {
    /**
     * volatile so that the double-checked creation in with() hands other threads a fully built
     * instance.
     */
    private static volatile VoicePlay mVoicePlay;
    private ExecutorService mExecutorService;
    private Context mContext;

    private VoicePlay(Context context) {
        mContext = context;
        mExecutorService = Executors.newCachedThreadPool();
    }

    /**
     * Only the context from the first call is stored; contexts passed in later calls are ignored.
     */
    public static VoicePlay with(Context context) {
        if (mVoicePlay == null) {
            synchronized (VoicePlay.class) {
                if (mVoicePlay == null) {
                    mVoicePlay = new VoicePlay(context);
                }
            }
        }
        return mVoicePlay;
    }

    /**
     * Types 0 to 5 select the clips header_0 to header_5; any other type plays no header.
     */
    public void play(int type, String money, boolean hasEnd) {
        switch (type) {
            case 0:
                play("header_0", money, hasEnd, false);
                break;
            case 1:
                play("header_1", money, hasEnd, false);
                break;
            case 2:
                play("header_2", money, hasEnd, false);
                break;
            case 3:
                play("header_3", money, hasEnd, false);
                break;
            case 4:
                play("header_4", money, hasEnd, false);
                break;
            case 5:
                play("header_5", money, hasEnd, false);
                break;
            default:
                play(null, money, hasEnd, false);
                break;
        }
    }

    /**
     * A non-empty money always brings the unit "yuan" after it; isCheck makes the amount read
     * character by character.
     */
    public void play(String head, String money, boolean hasEnd, boolean isCheck) {
        VoiceBuilder.Builder builder = new VoiceBuilder.Builder();
        if (!TextUtils.isEmpty(head)) {
            builder.start(head);
        }
        if (!TextUtils.isEmpty(money)) {
            builder.money(money).unit("yuan");
        }
        if (hasEnd) {
            builder.end("footer");
        }
        builder.checkNum(isCheck);

        executeStart(builder.builder());
    }

    public void play(VoiceBuilder builder) {
        executeStart(builder);
    }

    private void executeStart(VoiceBuilder builder) {
        List<String> voiceList = VoiceTextTemplate.genVoiceList(builder);
        if (voiceList == null || voiceList.isEmpty()) {
            return;
        }
        // The speaker is obtained with KeepAliveService's context, not with mContext.
        VoiceSpeaker voiceSpeaker = VoiceSpeaker.getInstance(KeepAliveService.getContext());
        voiceSpeaker.putQueue(voiceList);
    }

    /**
     * Plays the clips in order. It is synchronized on this so only one sequence plays at a time,
     * and the calling thread waits on the latch until playback ends.
     */
    private void start(List<String> voicePlay) {
        synchronized (this) {
            final MediaPlayer mMediaPlayer = new MediaPlayer();
            final CountDownLatch mCountDownLatch = new CountDownLatch(1);
            AssetFileDescriptor afd = null;
            try {
                // A one-element array so the listeners can advance the index. Example: for
                // [header_1, 5, yuan] the clips are tts_header_1.mp3, tts_5.mp3, then
                // tts_yuan.mp3.
                final int[] counter = {0};
                afd = VoiceUtil.getAssetFileDescription(mContext, String.format("sound/tts_%s.mp3", voicePlay.get(counter[0])));
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());//播放指定文件
                mMediaPlayer.prepareAsync();//异步准备
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mMediaPlayer.start();
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // reset returns the player to idle so the next data source can be set.
                        mp.reset();
                        counter[0]++;
                        // Another clip remains: load and prepare it; if loading fails, the latch
                        // is counted down so the waiting thread returns.
                        if (counter[0] < voicePlay.size()) {
                            AssetFileDescriptor mAssetFileDescriptor;
                            try {
                                mAssetFileDescriptor = VoiceUtil.getAssetFileDescription(mContext, String.format("sound/tts_%s.mp3", voicePlay.get(counter[0])));
                                mp.setDataSource(mAssetFileDescriptor.getFileDescriptor(), mAssetFileDescriptor.getStartOffset(), mAssetFileDescriptor.getLength());
                                mp.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                mCountDownLatch.countDown();
                            }
                        } else {
                            // The last clip is done: release the player and let the waiting thread
                            // go on.
                            mp.release();
                            mCountDownLatch.countDown();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // The latch is counted down on any setup failure; otherwise await would block
                // forever.
                mCountDownLatch.countDown();
            } finally {
                if (afd != null) {
                    try {
                        // The first clip's descriptor is closed once setDataSource has taken it;
                        // later clips open their own.
                        afd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // notifyAll wakes threads waiting on this instance's monitor once the sequence
                // ends.
                mCountDownLatch.await();
                notifyAll();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
