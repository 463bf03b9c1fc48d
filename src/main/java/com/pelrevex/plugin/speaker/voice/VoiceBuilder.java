/*
 * Holds one announcement's parts, which are set through the nested Builder's chained calls and
 * read through the getters. A part that is never set stays null, and checkNum stays false.
 */
package com.pelrevex.plugin.speaker.voice;

/**
 * What one announcement says: an opening clip, an amount, its unit and a closing clip. Made through
 * Builder and read by VoiceTextTemplate.
 */
public class VoiceBuilder {
    private String start;
    private String money;
    private String unit;
    private String end;
    /**
     * 是否逐位读出金额
     */
    private boolean checkNum;

    public String getStart() {
        return start;
    }

    public String getMoney() {
        return money;
    }

    public String getUnit() {
        return unit;
    }

    public String getEnd() {
        return end;
    }

    public boolean isCheckNum() {
        return checkNum;
    }

    public static class Builder {
        /**
         * The Builder fills this one instance directly, so every builder() call returns the same
         * object, and calling a setter later still changes it.
         */
        private final VoiceBuilder voice = new VoiceBuilder();

        public Builder start(String start) {
            voice.start = start;
            return this;
        }

        public Builder money(String money) {
            voice.money = money;
            return this;
        }

        public Builder unit(String unit) {
            voice.unit = unit;
            return this;
        }

        public Builder end(String end) {
            voice.end = end;
            return this;
        }

        public Builder checkNum(boolean checkNum) {
            voice.checkNum = checkNum;
            return this;
        }

        /**
         * No copy or check is made here: calling builder() with nothing set gives an object whose
         * parts are all null.
         */
        public VoiceBuilder builder() {
            return voice;
        }
    }
}
