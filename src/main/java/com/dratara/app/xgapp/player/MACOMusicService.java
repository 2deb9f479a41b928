/*
 * Plays audio from URLs inside a started Android service and reports playback events to the web
 * page with WebViewJavascriptBridge.callHandler. On create it registers with
 * AudioPlayerController, which routes page commands to playUrl, play, pause, seekTo and stop.
 * playUrl resets the single MediaPlayer, prepares it asynchronously and installs listeners that
 * start playback, forward errors and report completion. While audio plays, a Timer sends position
 * and duration every second. The stopped flag records that stop left the player needing a new
 * prepare before play can work, and setJsBridge has to come before any command that reports to the
 * page.
 */
package com.dratara.app.xgapp.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

import java.util.Timer;
import java.util.TimerTask;

public class MACOMusicService extends Service implements AudioPlayer {

    private String logTag = "MACOMusicService";
    private MediaPlayer mediaPlayer;// 媒体播放器对象

    /**
     * Set through setJsBridge and used directly by every event report, with no null check.
     */
    WebViewJavascriptBridge bridge;

    //进度报告定时器
    private Timer progressTimer;
    private TimerTask progressTask;

    // stop 之后播放器须重新 prepare 才能再播放
    private boolean stopped;

    @Override
    public void setJsBridge(WebViewJavascriptBridge bridge) {
        this.bridge = bridge;
    }

    //===================== 私有方法s =====================//
    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    // 开始上报播放进度
    private void startProgressTimer() {
        // Cancels any running timer first, so repeated starts never leave two timers reporting at
        // once.
        stopProgressTimer();
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                reportProgress();
            }
        };
        //每隔1秒钟发送一次
        progressTimer.schedule(progressTask, 0, 1000);
    }

    // 结束上报播放进度
    private void stopProgressTimer() {
        if (progressTimer != null) {
            // A cancelled Timer cannot be scheduled again, which is why each start builds a new
            // one.
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    // 向页面上报播放进度，距结束5秒时通知即将结束
    private void reportProgress() {
        // Integer division floors to whole seconds, so 65400 ms becomes 65.
        int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
        int duration = mediaPlayer.getDuration() / 1000;

        JSONObject resultData = new JSONObject();
        resultData.put("progress", currentPosition);
        resultData.put("duration", duration);
        bridge.callHandler("customAudioEvent.onTimeUpdate", resultData.toJSONString());

        // Example: with duration 185 and position 180 the difference is 5 and onDidEnded is sent,
        // while the tick at 181 sends nothing. Clips of 5 s or less never send it.
        if (duration <= 5) return;
        if (duration - currentPosition == 5)
            bridge.callHandler("customAudioEvent.onDidEnded");
    }

    //===================== 接口方法s =====================//
    @Override
    public void play() {//继续播放
        // After stop the player needs a new prepare. prepareAsync then triggers the
        // OnPreparedListener set in playUrl, which restarts playback and the timer and sends
        // onBackgroundAudioPlay instead of the resume event.
        if (stopped) {// 重新准备，准备好后由 onPrepared 开始播放
            stopped = false;
            mediaPlayer.prepareAsync();
            return;
        }
        mediaPlayer.start();
        startProgressTimer();
        bridge.callHandler("customAudioEvent.onBackgroundAudioResume");
    }

    @Override
    public void getPlayerState(WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            // Status 1 means playing and 2 means anything else. A paused player also reports 2,
            // with position and duration left at 0.
            int status = 2;
            int currentPosition = 0;
            int duration = 0;
            if (mediaPlayer.isPlaying()) {
                duration = mediaPlayer.getDuration() / 1000;
                currentPosition = mediaPlayer.getCurrentPosition() / 1000;
                status = 1;
            }

            JSONObject resultData = new JSONObject();
            resultData.put("status", status);
            resultData.put("duration", duration);
            resultData.put("currentPosition", currentPosition);
            resultData.put("rate", 1);
            resultData.put("url", "");

            LogUtils.logWithTag(logTag, "getBackgroundAudioPlayerState resultData: " + resultData);

            JSONObject result = new JSONObject();
            result.put("code", 200);
            result.put("msg", "");
            result.put("data", resultData);
            // With a null callback the state is built and logged but goes nowhere.
            if (callback != null)
                callback.respond(result);
        } catch (Exception e) {
            // On an exception the callback is never called.
            e.printStackTrace();
        }
    }

    @Override
    public void playUrl(String url) {//播放音频

        try {
            // The timer is cancelled and the player stopped only while audio is playing; a paused
            // player goes straight to reset.
            if (mediaPlayer.isPlaying()) {//停止原来的音乐
                stopProgressTimer();
                mediaPlayer.stop();
            }

            // reset brings the player back to idle, which setDataSource requires, and clearing
            // stopped marks that the new source needs no extra prepare.
            mediaPlayer.reset();
            stopped = false;
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            // These listeners remain for later play calls after stop, until the next playUrl
            // replaces them.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    startProgressTimer();
                    bridge.callHandler("customAudioEvent.onBackgroundAudioPlay");
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                    LogUtils.logWithTag(logTag, "播放出错...");
                    JSONObject err = new JSONObject();
                    // The first switch sets a code from the framework error, and the second
                    // overwrites it when impl_err matches. Example: MEDIA_ERROR_UNKNOWN with
                    // MEDIA_ERROR_IO gives errCode 2. If neither matches, an empty object is sent.
                    switch (framework_err) {

                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            err.put("errCode", MediaPlayer.MEDIA_ERROR_UNKNOWN);
                            err.put("errMsg", "未知错误");
                            break;
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            err.put("errCode", MediaPlayer.MEDIA_ERROR_UNKNOWN);
                            err.put("errMsg", "media server died");
                            break;
                    }
                    switch (impl_err) {
                        case MediaPlayer.MEDIA_ERROR_IO:
                            err.put("errCode", 2);
                            err.put("errMsg", "音频文件错误");
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            err.put("errCode", 4);
                            err.put("errMsg", "不支持的音视频格式");
                            break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                            err.put("errCode", 3);
                            err.put("errMsg", "音视频格式错误");
                            break;
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            err.put("errCode", 5);
                            err.put("errMsg", "音视加载超时");
                            break;
                    }
                    bridge.callHandler("customAudioEvent.onError", err.toJSONString());
                    // Returning false makes MediaPlayer call the completion listener too, so
                    // onEnded follows onError and the timer is stopped.
                    return false;
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    LogUtils.logWithTag(logTag, "seek 完成");
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });
            // 当前音乐播放结束事件监听
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtils.logWithTag(logTag, "播放结束");
                    stopProgressTimer();
                    bridge.callHandler("customAudioEvent.onEnded");
                }
            });
        } catch (Exception e) {
            // A bad URL or source error is only printed; the page gets no event.
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int seconds) {//音频跳转到指定位置,秒为单位

        // Negative values are ignored, and 90 seconds becomes 90000 ms.
        if (seconds < 0) return;
        try {
            mediaPlayer.seekTo(seconds * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        LogUtils.logWithTag(logTag, "getMediaPlayer");
        return mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logWithTag(logTag, "onBind");
        // Binding is not offered, so clients can only start the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Routes the controller's commands to this instance from now on.
        AudioPlayerController.getInstance().setPlayer(this);
        createMediaPlayer();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.logWithTag(logTag, "onUnbind");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // 只被启动、从未绑定时 onUnbind 不会调用，在此释放
        AudioPlayerController.getInstance().setPlayer(null);
        // The timer is stopped before release so that no report reads a released player.
        stopProgressTimer();
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
        stopProgressTimer();
        bridge.callHandler("customAudioEvent.onBackgroundAudioPause");
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
        // Marks that the next play must prepare again before starting.
        stopped = true;
        stopProgressTimer();
        bridge.callHandler("customAudioEvent.onBackgroundAudioStop");
    }


}
