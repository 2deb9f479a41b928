/*
 * Declares the playback operations that a background audio player offers to the page: playing a
 * URL, resuming, seeking in seconds, pausing and stopping, and answering a state query through a
 * bridge callback. MACOMusicService implements it.
 */
package com.dratara.app.xgapp.player;

import android.media.MediaPlayer;

import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

public interface AudioPlayer{

    /**
     * 获取播放器对象
     */
    MediaPlayer getMediaPlayer();

    /**
     * 继续播放
     */
    void play();

    void setJsBridge(WebViewJavascriptBridge jsBridge);

    /**
     * 获取当前的播放状态
     *
     */
    void getPlayerState(WebViewJavascriptBridge.JsResponseCallback callback);

    /**
     * 播放指定音频
     */
    void playUrl(String url);

    /**
     * 跳转到指定位置继续播放
     *
     * @param position 播放位置(单位/s)
     */
    void seekTo(int position);

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 停止播放
     */
    void stop();
}
