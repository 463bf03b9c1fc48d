/*
 * Helpers for announcements: opening a clip from the app's assets, and writing an int as a Chinese
 * reading with unit characters while keeping the digits as digits. readInt walks the digits from
 * the highest, using two flags to collapse zeros and to mark group ends.
 */
package com.pelrevex.plugin.speaker.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public class VoiceUtil {
    /**
     * Indexed by position within a group of four: ones, tens, hundreds, thousands.
     */
    private static final String[] UNITS = {"", "拾", "佰", "仟"};

    public static AssetFileDescriptor getAssetFileDescription(Context context, String filename) throws IOException {
        return context.getAssets().openFd(filename);
    }

    /**
     * 把整数转成中文读法，数字仍写作数字，如 12 → "1拾2"，105 → "1佰05"，120000 → "1拾2万"。
     * A run of zeros inside the number reads as one "0"; zeros at the end of a group are silent.
     */
    public static String readInt(int number) {
        // Zero is handled apart because every other zero is either collapsed into a following
        // digit or dropped.
        if (number == 0) {
            return "0";
        }

        String digits = String.valueOf(number);
        StringBuilder result = new StringBuilder();
        // pendingZero is not reset at a group end, so zeros that span a group end read as one "0".
        // For example, 100010000 reads as "1亿01万".
        boolean pendingZero = false;
        boolean groupHasDigit = false;
        for (int i = 0; i < digits.length(); i++) {
            // position counts from the ones digit: 4 is 万, 8 is 亿
            int position = digits.length() - 1 - i;
            char digit = digits.charAt(i);
            if (digit == '0') {
                pendingZero = true;
            } else {
                if (pendingZero) {
                    result.append('0');
                    pendingZero = false;
                }
                result.append(digit).append(UNITS[position % 4]);
                groupHasDigit = true;
            }

            // An int has at most ten digits, so positions 4 and 8 are the only group ends. A group
            // with no nonzero digit gets no mark, as in 100000000 → "1亿".
            if (position > 0 && position % 4 == 0) {
                if (groupHasDigit) {
                    result.append(position == 4 ? '万' : '亿');
                }
                groupHasDigit = false;
            }
        }
        return result.toString();
    }
}
