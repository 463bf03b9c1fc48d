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

    private VoiceBuilder(Builder builder) {
        this.start = builder.start;
        this.money = builder.money;
        this.unit = builder.unit;
        this.end = builder.end;
        this.checkNum = builder.checkNum;
    }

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
        private String start;
        private String money;
        private String unit;
        private String end;
        private boolean checkNum;

        public Builder start(String start) {
            this.start = start;
            return this;
        }

        public Builder money(String money) {
            this.money = money;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder end(String end) {
            this.end = end;
            return this;
        }

        public Builder checkNum(boolean checkNum) {
            this.checkNum = checkNum;
            return this;
        }

        public VoiceBuilder builder() {
            return new VoiceBuilder(this);
        }
    }
}
