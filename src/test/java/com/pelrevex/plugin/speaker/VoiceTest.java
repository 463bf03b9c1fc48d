/*
 * Checks the voice path: VoicePlay announcements as clips played in order with their timing,
 * readInt's Chinese readings, and genVoiceList's turning of builder parts into clip names.
 * Playback runs on VoiceSpeaker's thread, so the first test reads Clips' log only after waiting
 * for the expected count.
 */
package com.pelrevex.plugin.speaker;

import static org.junit.Assert.assertEquals;

import com.pelrevex.plugin.speaker.service.KeepAliveService;
import com.pelrevex.plugin.speaker.voice.VoiceBuilder;
import com.pelrevex.plugin.speaker.voice.VoicePlay;
import com.pelrevex.plugin.speaker.voice.VoiceTextTemplate;
import com.pelrevex.plugin.speaker.voice.VoiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @Test
    public void announcementsPlayTheirClipsInOrderOneAfterAnother() throws Exception {
        // The created service supplies the context whose assets hold the clips.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        Clips clips = new Clips(service);

        // Header 1, amount 12.50 and true give header_1, the amount's clips, yuan and footer.
        VoicePlay.with(service).play(1, "12.50", true);
        // A clip that has no asset is skipped.
        VoicePlay.with(service).play(new VoiceBuilder.Builder().start("missing").money("3").unit("yuan").builder());
        // With the check flag the amount is read digit by digit.
        VoicePlay.with(service).play(null, "10.5", false, true);

        assertEquals(Arrays.asList("header_1", "1", "ten", "2", "dot", "5", "0", "yuan", "footer", "3", "yuan", "1", "0", "dot", "5", "yuan"), clips.await(16));
        // Within an announcement each clip starts once 90% of the one before has played; the next
        // announcement waits for the whole of the last clip.
        assertEquals(Clips.LENGTH * 9 / 10, clips.times.get(1) - clips.times.get(0));
        assertEquals(Clips.LENGTH, clips.times.get(9) - clips.times.get(8));
    }

    @Test
    public void readIntReadsZerosAndUnitsAsChineseDoes() {
        // The largest int covers both the 亿 and 万 groups, and 100010000 covers zeros that span a
        // group end.
        int[] numbers = {0, 7, 12, 100, 105, 1050, 10005, 120000, 100010000, 100000000, 2147483647};
        String[] readings = {"0", "7", "1拾2", "1佰", "1佰05", "1仟05拾", "1万05", "1拾2万", "1亿01万", "1亿", "2拾1亿4仟7佰4拾8万3仟6佰4拾7"};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(readings[i], VoiceUtil.readInt(numbers[i]));
        }
    }

    @Test
    public void genVoiceListReadsMoneyTextIntoClipNames() {
        // A zero fraction adds nothing, and 1050 reads as 1, thousand, 0, 5, ten.
        assertEquals(Arrays.asList("1", "thousand", "0", "5", "ten", "yuan"), voices(new VoiceBuilder.Builder().money("1050.00").unit("yuan")));
        // The fraction follows "dot" digit by digit, and the three inner zeros read as one 0.
        assertEquals(Arrays.asList("1", "ten_thousand", "0", "3", "dot", "0", "8"), voices(new VoiceBuilder.Builder().money("10003.08")));
        // A trailing dot with no digits after it adds no "dot" clip.
        assertEquals(Arrays.asList("1", "ten", "2"), voices(new VoiceBuilder.Builder().money("12.")));
        // An amount that is not a number adds no clips, but the start and unit clips remain.
        assertEquals(Arrays.asList("header_0", "yuan"), voices(new VoiceBuilder.Builder().start("header_0").money("12a").unit("yuan")));
        // With checkNum set, the integer part is read digit by digit with no unit clips.
        assertEquals(Arrays.asList("1", "0", "dot", "5", "footer"), voices(new VoiceBuilder.Builder().money("10.5").end("footer").checkNum(true)));
    }

    private static List<String> voices(VoiceBuilder.Builder builder) {
        return VoiceTextTemplate.genVoiceList(builder.builder());
    }
}
