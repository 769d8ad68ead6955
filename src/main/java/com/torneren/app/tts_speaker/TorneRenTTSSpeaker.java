/*
 * Exposes Android text-to-speech to uni-app JavaScript through one static engine that every method
 * of this module shares. init or setTtsEngine must run first: each builds a new engine for the
 * given package and sets the Chinese locale once asynchronous setup succeeds. Each of them also
 * shuts down the engine it replaces. speak, the rate and pitch setters and the engine queries all
 * act on that shared instance. The setters report back a JSON object holding code 0 or -1 and a
 * message. available only shows that an engine object exists, not that its setup has finished.
 */
package com.torneren.app.tts_speaker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Locale;

public class TorneRenTTSSpeaker extends UniModule {
    /**
     * Shared by every module instance. The most recent init or setTtsEngine call wins and shuts
     * down the engine it replaces.
     */
    static TextToSpeech textToSpeech;
    /**
     * Package name a caller can pass as ttsEngine to init or setTtsEngine.
     */
    public static final String TTS_ENGINE_IFLYTEK = "com.iflytek.speechsuite";

    @UniJSMethod(uiThread = false)
    public boolean available() {
        return textToSpeech != null;
    }

    @UniJSMethod(uiThread = false)
    public void init(String ttsEngine) {
        // Without a context nothing is built and any existing engine stays in place.
        Context context = mUniSDKInstance.getContext();
        if (context != null) {
            // The old engine is kept until its replacement exists, then shut down to release its
            // service connection.
            TextToSpeech previous = textToSpeech;
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // onInit runs after the constructor returns, so it reads the static field;
                        // on any status other than SUCCESS the engine keeps its default language.
                        textToSpeech.setLanguage(Locale.CHINA);
                    }
                }
            }, ttsEngine);
            if (previous != null) {
                previous.shutdown();
            }
        }
    }

    /**
     * 设置语音引擎
     *
     * @param ttsEngine 语音引擎包名
     * @param callback  回调方法，code 为 0 表示成功，-1 表示失败
     */
    @UniJSMethod(uiThread = false)
    public void setTtsEngine(String ttsEngine, UniJSCallback callback) {
        // Starts at -1 so an exception while building the engine reaches the callback as a failure
        // instead of propagating to JavaScript.
        int code = -1;
        try {
            Context context = mUniSDKInstance.getContext();
            TextToSpeech previous = textToSpeech;
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech.setLanguage(Locale.CHINA);
                    }
                }
            }, ttsEngine);
            if (previous != null) {
                previous.shutdown();
            }
            // Success here means only that the object was built; whether setup worked is known
            // later, in onInit.
            code = 0;
        } catch (Exception ignored) {
        }

        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", code);
            if (code == 0) {
                res.put("message", "设置语音引擎成功");
            } else {
                res.put("message", "设置语音引擎失败");
            }
            callback.invoke(res);
        }
    }

    /**
     * 播放语音
     *
     * @param text        文本
     * @param queueMode   是否需要清空播放队列
     * @param utteranceId 语音拼接的id
     */
    @UniJSMethod(uiThread = true)
    public void speak(String text,
                      Integer queueMode,
                      String utteranceId) {
        // queueMode is unboxed: QUEUE_FLUSH (0) drops queued speech, QUEUE_ADD (1) appends;
        // utteranceId tags this request.
        textToSpeech.speak(text, queueMode, null, utteranceId);
    }

    /**
     * 设置语音的速率
     *
     * @param speechRate 语音速率
     * @param callback   回调方法
     */
    @UniJSMethod(uiThread = true)
    public void setVoiceSpeed(Float speechRate, UniJSCallback callback) {
        // The engine's SUCCESS (0) or ERROR (-1) is passed through as code; 1.0 is normal speed,
        // 2.0 twice as fast.
        int code = textToSpeech.setSpeechRate(speechRate);
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", code);
            if (code == 0) {
                res.put("message", "设置语速成功");
            } else {
                res.put("message", "设置语速失败");
            }
            callback.invoke(res);
        }
    }

    /**
     * 设置语音音调
     *
     * @param pitch    语音音调
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void setVoicePitch(Float pitch, UniJSCallback callback) {
        // Same code mapping as setVoiceSpeed; 1.0 is normal pitch.
        int code = textToSpeech.setPitch(pitch);
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", code);
            if (code == 0) {
                res.put("message", "设置音调成功");
            } else {
                res.put("message", "设置音调失败");
            }
            callback.invoke(res);
        }
    }

    /**
     * 获取已安装的TTS语音引擎列表
     *
     * @return 引擎列表，格式为 {@link JSONObject}，可以转成Json字符串
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getEngines() {
        // Builds {"code":0,"data":[{"appName":label,"packageName":name}, ...]}, with code always
        // 0; each packageName can be passed to setTtsEngine.
        List<TextToSpeech.EngineInfo> engineInfoList = textToSpeech.getEngines();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        JSONArray dataList = new JSONArray();
        for (TextToSpeech.EngineInfo info : engineInfoList) {
            JSONObject infoOne = new JSONObject();
            infoOne.put("appName", info.label);
            infoOne.put("packageName", info.name);
            dataList.add(infoOne);
        }
        res.put("data", dataList);
        return res;
    }

    /**
     * 获取默认的TTS语音引擎包名
     *
     * @return 默认语音引擎包名
     */
    @UniJSMethod(uiThread = false)
    public String getDefaultEngine() {
        // This is the system default package, which may differ from the engine this module bound.
        return textToSpeech.getDefaultEngine();
    }
}
