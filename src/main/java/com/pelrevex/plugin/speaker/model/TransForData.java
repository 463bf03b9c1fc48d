/*
 * Holds one WebSocket message, which fastjson maps to and from JSON through its getters and
 * setters. When needPlay is set, header, data and footer are passed to VoicePlay.play;
 * needResponse asks the service for a reply. The three-argument constructor leaves header at 0 and
 * footer false.
 */
package com.pelrevex.plugin.speaker.model;

public class TransForData {
    /**
     * 是否需要播报
     */
    protected boolean needPlay;
    /**
     * 是否需要回信息给服务端
     */
    protected boolean needResponse;
    /**
     * 头音乐
     */
    protected int header;
    /**
     * 正文信息
     */
    protected String data;
    /**
     * 是否需要提示音
     */
    protected boolean footer;

    /**
     * fastjson needs this no-argument constructor to build instances before filling them through
     * setters.
     */
    public TransForData() {
    }

    /**
     * Used for the service's reply, which carries no header or footer.
     */
    public TransForData(boolean needPlay, boolean needResponse, String data) {
        this.needPlay = needPlay;
        this.needResponse = needResponse;
        this.data = data;
    }

    public TransForData(boolean needPlay, boolean needResponse, int header, String data, boolean footer) {
        this.needPlay = needPlay;
        this.needResponse = needResponse;
        this.header = header;
        this.data = data;
        this.footer = footer;
    }

    public boolean isNeedPlay() {
        return needPlay;
    }

    public void setNeedPlay(boolean needPlay) {
        this.needPlay = needPlay;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public void setNeedResponse(boolean needResponse) {
        this.needResponse = needResponse;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    public boolean isFooter() {
        return footer;
    }

    public void setFooter(boolean footer) {
        this.footer = footer;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
