/*
 * Tests the TorneRenTTSSpeaker module under Robolectric by playing both the host and the device.
 * Each test builds a fresh module bound to the application, calls its methods, and reads back the
 * engine it created through Robolectric's TextToSpeech shadow. The module keeps its engine in the
 * static field textToSpeech, so setUp clears it before every test. Tests stand in for the engine
 * by firing its captured OnInitListener with SUCCESS or ERROR. Callback results collect in
 * callbacks and are checked oldest first by assertCallback, and installEngine is shared with the
 * example host.
 */
package com.torneren.app.tts_speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TorneRenTTSSpeakerTest {
    private static final String GOOGLE = "com.google.android.tts";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by passing callbacks::add as the UniJSCallback, so results queue in the order the
     * module invokes them.
     */
    private final List<Object> callbacks = new ArrayList<>();
    private TorneRenTTSSpeaker module;

    @Before
    public void setUp() {
        // The static engine outlives a test, so without this reset
        // availableOnlyOnceAnEngineIsStarted could see an engine left by an earlier test.
        TorneRenTTSSpeaker.textToSpeech = null;
        module = new TorneRenTTSSpeaker();
        module.bindInstance(new UniSDKInstance(app));
    }

    /** Installs a TTS engine on the device, as the system's engine lookup finds one; the example uses it too. */
    public static void installEngine(Application app, String packageName, String label) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName(packageName, packageName + ".TtsService");
        // Adding only when absent lets the same package be installed twice without a duplicate
        // service.
        packageManager.addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The engine lookup queries services that match the TTS service action with the default
        // category, so both parts of the filter are needed.
        packageManager.addIntentFilterForService(service, filter);
        // This label is the name that getEngines reports as appName, as in the test at the end
        // that expects 讯飞语音.
        packageManager.getInternalMutablePackageInfo(packageName).applicationInfo.nonLocalizedLabel = label;
    }

    /**
     * Reads whichever engine the module holds now, so it is only meaningful after init has created
     * one.
     */
    private ShadowTextToSpeech engine() {
        return shadowOf(TorneRenTTSSpeaker.textToSpeech);
    }

    private void assertCallback(int code, String message) {
        // Takes the oldest result. It fails with an index error if the module never called back,
        // and with a cast error if the result is not a JSONObject.
        JSONObject res = (JSONObject) callbacks.remove(0);
        assertEquals(code, res.getIntValue("code"));
        assertEquals(message, res.getString("message"));
    }

    @Test
    public void availableOnlyOnceAnEngineIsStarted() {
        assertFalse(module.available());
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        // True straight after init, before onInit fires: available reflects that an engine object
        // exists, not that it bound.
        assertTrue(module.available());
    }

    @Test
    public void initSetsChineseOnceTheEngineBinds() {
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINA, engine().getCurrentLanguage());
    }

    @Test
    public void initWhoseEngineFailsToBindLeavesLanguageUnset() {
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        // On ERROR the module sets no language, so the shadow still reports null.
        assertNull(engine().getCurrentLanguage());
    }

    @Test
    public void initAgainShutsDownTheEarlierEngineButWithoutContextKeepsIt() {
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        TextToSpeech first = TorneRenTTSSpeaker.textToSpeech;
        module.init(GOOGLE);
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech earlier = TorneRenTTSSpeaker.textToSpeech;
        // An instance with a null context makes the next init keep the existing engine rather than
        // replace or shut it down.
        module.bindInstance(new UniSDKInstance(null));
        module.init(GOOGLE);
        assertSame(earlier, TorneRenTTSSpeaker.textToSpeech);
        assertFalse(engine().isShutdown());
    }

    @Test
    public void setTtsEngineStartsANewEngine() {
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        TextToSpeech earlier = TorneRenTTSSpeaker.textToSpeech;
        module.setTtsEngine(GOOGLE, callbacks::add);
        assertNotSame(earlier, TorneRenTTSSpeaker.textToSpeech);
        assertTrue(shadowOf(earlier).isShutdown());
        // Code 0 with the success message is what the callback must carry after the old engine is
        // shut down and a new one started.
        assertCallback(0, "设置语音引擎成功");
    }

    @Test
    public void speakHandsTextAndQueueModeToTheEngine() {
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        module.speak("你好", TextToSpeech.QUEUE_ADD, "u1");
        assertEquals("你好", engine().getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
    }

    @Test
    public void setVoiceSpeedReportsWhatTheEngineSays() {
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        module.setVoiceSpeed(1.5f, callbacks::add);
        assertCallback(0, "设置语速成功");
        // A rate of 0 is refused by the engine, and the module reports that as code -1 with the
        // failure message.
        module.setVoiceSpeed(0f, callbacks::add);
        assertCallback(-1, "设置语速失败");
    }

    @Test
    public void setVoicePitchReportsWhatTheEngineSays() {
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        module.setVoicePitch(0.8f, callbacks::add);
        assertCallback(0, "设置音调成功");
        module.setVoicePitch(0f, callbacks::add);
        assertCallback(-1, "设置音调失败");
    }

    @Test
    public void getEnginesListsTheInstalledEngines() {
        // Both engines are installed before init, so the list is read from the package manager's
        // services, not from the bound engine.
        installEngine(app, TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK, "讯飞语音");
        installEngine(app, GOOGLE, "Google");
        module.init(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK);
        JSONObject res = module.getEngines();
        assertEquals(0, res.getIntValue("code"));
        JSONArray data = res.getJSONArray("data");
        // Exactly two entries, so only installed engines appear and none is added for the bound
        // one.
        assertEquals(2, data.size());
        // The order is the package manager's; compare as a set of pairs.
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            pairs.add(data.getJSONObject(i).getString("packageName") + "=" + data.getJSONObject(i).getString("appName"));
        }
        assertTrue(pairs.contains(TorneRenTTSSpeaker.TTS_ENGINE_IFLYTEK + "=讯飞语音"));
        assertTrue(pairs.contains(GOOGLE + "=Google"));
    }

    @Test
    public void getDefaultEngineNamesTheDevicesDefault() {
        installEngine(app, GOOGLE, "Google");
        // The engine lookup reads tts_default_synth. The engine is installed first because a
        // setting that names a package which is not installed is not honoured.
        Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", GOOGLE);
        module.init(GOOGLE);
        assertEquals(GOOGLE, module.getDefaultEngine());
    }
}
