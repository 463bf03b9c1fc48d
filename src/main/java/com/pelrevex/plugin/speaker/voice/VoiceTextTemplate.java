/*
 * Expands a VoiceBuilder into the ordered list of clip names to play: header, amount tokens, unit,
 * then footer, each added only when non-empty. The amount is either read as a number through
 * VoiceUtil.readInt, with its place-value characters mapped to named clips, or spelled out
 * character by character when the builder's check flag is set.
 */
package com.pelrevex.plugin.speaker.voice;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class VoiceTextTemplate {

    /**
     * 生成播放文件格式列表
     *
     * @return List
     */
    public static List<String> genVoiceList(VoiceBuilder mVoiceBuilder) {
        List<String> template = new ArrayList<>();

        String start = mVoiceBuilder.getStart();
        String money = mVoiceBuilder.getMoney();
        String unit = mVoiceBuilder.getUnit();
        String end = mVoiceBuilder.getEnd();
        boolean isCheck = mVoiceBuilder.isCheckNum();

        if (!TextUtils.isEmpty(start)) {//播放开头
            template.add(start);
        }

        if (!TextUtils.isEmpty(money)) {//播放金额
            template.addAll(isCheck ? createReadableNumList(money) : genReadableMoney(money));
        }

        if (!TextUtils.isEmpty(unit)) {//播放单位
            template.add(unit);
        }

        if (!TextUtils.isEmpty(end)) {//播放结尾
            template.add(end);
        }

        return template;
    }

    private static List<String> genReadableMoney(String data) {
        List<String> dataList = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {
            // Example: "12.50" splits into the int part "12" and the decimal part "50", read as
            // the int tokens, then "dot", "5", "0"; "3.00" drops the dot because its decimal list
            // is empty.
            if (data.contains(".")) {
                String numInt = data.split("\\.")[0];
                // The -1 limit keeps a trailing empty part, so "12." yields "" here instead of an
                // index error, and then no dot is added.
                String decimal = data.split("\\.", -1)[1];
                List<String> intList = readIntPart(numInt);
                List<String> decimalList = readDecimalPart(decimal);
                dataList.addAll(intList);
                if (!decimalList.isEmpty()) {
                    dataList.add("dot");
                    dataList.addAll(decimalList);
                }
            } else {
                dataList.addAll(readIntPart(data));
            }
        }
        return dataList;
    }

    private static List<String> readDecimalPart(String data) {
        List<String> list = new ArrayList<>();
        // Only exactly "00" is silent; "0" or "5" are read digit by digit.
        if ("00".equals(data)) {
            return list;
        }

        char[] charNumbers = data.toCharArray();
        for (char temp : charNumbers) {
            list.add(String.valueOf(temp));
        }
        return list;
    }

    private static List<String> createReadableNumList(String data) {
        List<String> dataList = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {
            int len = data.length();
            for (int i = 0; i < len; i++) {
                // Example: "10.5" becomes 1, 0, dot, 5.
                if ('.' == data.charAt(i)) {
                    dataList.add("dot");
                } else {
                    dataList.add(String.valueOf(data.charAt(i)));
                }
            }
        }

        return dataList;
    }

    private static List<String> readIntPart(String data) {
        List<String> list = new ArrayList<>();
        // Text that Integer.parseInt rejects, such as an empty string, non-digits or a value above
        // 2147483647, yields no tokens, so the whole-number part is silent.
        try {
            Integer.parseInt(data);
        } catch (Exception e) {
            return list;
        }


        String readData = VoiceUtil.readInt(Integer.parseInt(data));
        int len = readData.length();
        for (int i = 0; i < len; i++) {
            char temp = readData.charAt(i);
            // Place-value characters become named clips; every other character of readInt's text
            // is used as a clip name as it stands.
            if (temp == '拾') {
                list.add("ten");//十
            } else if (temp == '佰') {
                list.add("hundred");//百
            } else if (temp == '仟') {
                list.add("thousand");//千
            } else if (temp == '万') {
                list.add("ten_thousand");//万
            } else if (temp == '亿') {
                list.add("ten_million");//亿
            } else {
                list.add(String.valueOf(temp));
            }
        }
        return list;
    }
}
