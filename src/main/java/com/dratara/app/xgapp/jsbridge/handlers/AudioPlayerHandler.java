/*
 * Routes the page's audio bridge calls to the shared AudioPlayerController singleton. Each
 * registered handler posts its work to the Handler passed in, so play, pause, resume, seek, stop
 * and state queries reach the controller on that Handler's thread in the order they arrived. Every
 * action first hands the controller this bridge, so the controller always holds the bridge of the
 * handler that last acted. A successful play also keeps the CPU awake and holds a Wi‑Fi lock,
 * which is taken on play and released only by stop.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.player.AudioPlayerController;

public class AudioPlayerHandler {
    public String logTag = "JSBridgeApi_RadioHandle";
    private final Context context;
    private final WebViewJavascriptBridge bridge;
    private final Handler handler;
    private final AppContext appContext;
    // 播放时持有的wifi锁，停止时释放
    private WifiManager.WifiLock wifiLock;

    public AudioPlayerHandler(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    /**
     * Gives the controller this bridge and the page's callback so it can answer with the current
     * state; any exception is printed and swallowed, so the page then gets no error reply from
     * here.
     */
    private void  attachPlayerCallback(final WebViewJavascriptBridge.JsResponseCallback callback) {
        try{
            AudioPlayerController.getInstance().setJsBridge(this.bridge);
            AudioPlayerController.getInstance().getBackgroundAudioPlayerState(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void playBackgroundAudio(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        // Posting runs the play on the Handler's thread, after any actions already queued there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playAudio(data);
            }
        });
    }
    private void pauseBackgroundAudio(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pausePlayer();
            }
        });
    }
    private void resumeBackgroundAudio(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                resumePlayer();
            }
        });
    }
    private void seekBackgroundAudio(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                seekPlayer(data);
            }
        });;
    }
    private void stopBackgroundAudio(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopPlayer();
            }
        });
    }
    private void getBackgroundAudioPlayerState(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachPlayerCallback(callback);
            }
        });
    }


    /**
     * 播放时保持CPU唤醒，并持有wifi锁
     */
    private void acquireWifiLock() {
        MediaPlayer player = AudioPlayerController.getInstance().getMediaPlayer();
        if(player != null){
            // PARTIAL_WAKE_LOCK keeps the CPU running while the player plays with the screen off;
            // it is applied after playAudio, to the player the controller holds at that moment.
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // WifiLock is reference counted by default, so the isHeld check keeps repeated plays from
        // stacking acquires that the single release in stopPlayer could not undo.
        if (wifiLock == null) wifiLock = wifiManager.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "wifilock");
        if (!wifiLock.isHeld()) wifiLock.acquire();
    }
    private void pausePlayer(){
        AudioPlayerController.getInstance().setJsBridge(bridge);
        AudioPlayerController.getInstance().pause();
    }
    private void playAudio(Object data){
        try{
            // Serialising and reparsing turns the bridge payload into a JSONObject so its fields
            // can be read by name.
            JSONObject audioConfig = JSON.parseObject(JSON.toJSONString(data));
            String url = audioConfig.getString("url");
            LogUtils.logWithTag(logTag,"playBackgroundAudio audioConfig: " + audioConfig);

            // An empty or missing url does nothing: no playback starts and no locks are taken.
            if(!StringUtils.isEmpty(url)){
                AudioPlayerController.getInstance().setJsBridge(bridge);
                AudioPlayerController.getInstance().playAudio(url);
                // Locks are taken only after the controller's playAudio returned without throwing,
                // so a failed start leaves them untouched.
                acquireWifiLock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void resumePlayer(){
        AudioPlayerController.getInstance().setJsBridge(bridge);
        AudioPlayerController.getInstance().resume();
    }
    private void seekPlayer(Object data){
        try{
            JSONObject audioConfig = JSON.parseObject(JSON.toJSONString(data));
            // getInteger returns null for a missing position and unboxing it into int throws,
            // which the catch below absorbs; negative positions are skipped, so a seek only ever
            // targets 0 or later.
            int position = audioConfig.getInteger("position");
            if(position >= 0){
                AudioPlayerController.getInstance().setJsBridge(bridge);
                AudioPlayerController.getInstance().seekTo(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void stopPlayer(){
        AudioPlayerController.getInstance().setJsBridge(bridge);
        AudioPlayerController.getInstance().stop();
        // Only stop gives up the Wi‑Fi lock; the wake mode set on the player is left to the player
        // itself.
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }


    /**
     * Until this runs, the page's audioPlayer calls have no handler from this class; each lambda
     * only forwards, leaving the threading to the private methods above.
     */
    public void registerHandlers(){
        // 播放
        bridge.registerHandler("audioPlayer.playBackgroundAudio", (data, function) -> {
            playBackgroundAudio(data, function);
        });
        // 暂停
        bridge.registerHandler("audioPlayer.pauseBackgroundAudio", (data, function) -> {
            pauseBackgroundAudio(data, function);
        });
        // 恢复
        bridge.registerHandler("audioPlayer.resumeBackgroundAudio", (data, function) -> {
            resumeBackgroundAudio(data, function);
        });
        // 跳转播放位置
        bridge.registerHandler("audioPlayer.seekBackgroundAudio", (data, function) -> {
            seekBackgroundAudio(data, function);
        });
        // 停止
        bridge.registerHandler("audioPlayer.stopBackgroundAudio", (data, function) -> {
            stopBackgroundAudio(data, function);
        });
        // 获得播放状态，监听播放、暂停回调事件
        bridge.registerHandler("audioPlayer.getBackgroundAudioPlayerState", (data, function) -> {
            getBackgroundAudioPlayerState(data, function);
        });
    }
}
