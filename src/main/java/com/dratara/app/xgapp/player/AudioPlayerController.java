/*
 * Forwards playback calls from the page to whichever AudioPlayer is registered in one process-wide
 * controller. The service registers itself when created and clears the registration when
 * destroyed. Until a player is registered, each forwarding method only logs and returns, and
 * getMediaPlayer returns null. startService is how a caller brings the service, and so the player,
 * into being.
 */
package com.dratara.app.xgapp.player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

public class AudioPlayerController {
    private String logTag = "AudioPlayerController";
    private AudioPlayer player;
    private static AudioPlayerController instance;

    public static AudioPlayerController getInstance() {
        // Created on the first call and kept for the life of the process; only the player it holds
        // changes.
        if(instance == null)
            instance = new AudioPlayerController();
        return instance;
    }


    public void getBackgroundAudioPlayerState(WebViewJavascriptBridge.JsResponseCallback callback) {
        LogUtils.logWithTag(logTag, "getBackgroundAudioPlayerState");
        if(player == null)
            return;
        player.getPlayerState(callback);
    }

    public MediaPlayer getMediaPlayer() {
        LogUtils.logWithTag(logTag, "getMediaPlayer mPlayerCallBack :" + player);
        // Returns null while no service has registered a player.
        if(player == null)
            return null;
        return player.getMediaPlayer();
    }

    public void pause() {
        LogUtils.logWithTag(logTag, "pause");
        if(player == null)
            return;
        player.pause();
    }

    /**
     * 播放指定音频
     *
     * @param url 音频url
     */
    public void playAudio(String url) {
        LogUtils.logWithTag(logTag, "playAudio");
        if(player == null)
            return;
        // Without a registered player the URL is dropped, not queued.
        player.playUrl(url);
    }

    /**
     * Called from MACOMusicService.onCreate (with null from its onDestroy), and a later call replaces the earlier player.
     */
    public void setPlayer(AudioPlayer player) {
        this.player = player;
    }

    /**
     * 继续播放当前音频
     *
     */
    public void resume() {
        LogUtils.logWithTag(logTag, "resume");
        if(player == null)
            return;
        player.play();
    }

    /**
     * 播放指定位置
     *
     * @param position 播放位置(单位/s)
     */
    public void seekTo(int position) {
        LogUtils.logWithTag(logTag, "seekTo : " + position);
        if(player == null)
            return;
        player.seekTo(position);
    }

    /**
     * 设置JsBridge
     *
     * @param JSBridge JavascriptInterface
     */
    public void setJsBridge(WebViewJavascriptBridge JSBridge) {
        LogUtils.logWithTag(logTag, "setJSBridge");
        // The bridge reaches only a player that is already registered. A call made before the
        // service's onCreate is lost and has to be repeated.
        if(player == null)
            return;
        player.setJsBridge(JSBridge);
    }


    public void startService(Context context) {
        Intent intent = new Intent(context, MACOMusicService.class);
        // The service is started, not bound, so it runs until stopped. Its onCreate, which
        // registers the player, runs later on the main thread, so forwarding calls made right
        // after this still find no player.
        context.startService(intent);
    }

    public void stop() {
        LogUtils.logWithTag(logTag, "stop");
        if(player == null)
            return;
        player.stop();
    }
}
