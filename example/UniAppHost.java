// An example start: plays uni-app's part (creates the module, hands it its instance and calls its
// @UniJSMethod methods by name with JSON arguments) and the device's (installed engines, engine binding),
// under Robolectric. Run: mvn -q test -Dtest=UniAppHost -Dcalls=FILE -Dengines="pkg=label,..."
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torneren.app.tts_speaker.TorneRenTTSSpeaker;
import com.torneren.app.tts_speaker.TorneRenTTSSpeakerTest;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The Robolectric runner supplies the Application and the shadowed TextToSpeech that the rest of
 * this method reads.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no engines property the split yields one empty entry, which the check below skips,
        // so nothing is installed. For "a=A,b", engine a is installed with label A and engine b
        // with label b.
        String[] engines = System.getProperty("engines", "").split(",");
        boolean installed = false;
        for (String engine : engines) {
            String[] nameAndLabel = engine.split("=", 2);
            if (!nameAndLabel[0].trim().isEmpty()) {
                TorneRenTTSSpeakerTest.installEngine(app, nameAndLabel[0].trim(),
                        nameAndLabel.length > 1 ? nameAndLabel[1].trim() : nameAndLabel[0].trim());
                installed = true;
            }
        }
        // The first entry's package name becomes the default engine setting, and only when at
        // least one engine was installed.
        if (installed) {
            Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", engines[0].split("=", 2)[0].trim());
        }

        TorneRenTTSSpeaker module = new TorneRenTTSSpeaker();
        // The instance is bound before any call so that module methods can reach the application
        // context through it.
        module.bindInstance(new UniSDKInstance(app));
        // Methods are keyed by name alone, so two methods sharing a name keep whichever one
        // getMethods lists last.
        Map<String, Method> methods = new HashMap<>();
        for (Method method : module.getClass().getMethods()) {
            if (method.isAnnotationPresent(UniJSMethod.class)) {
                methods.put(method.getName(), method);
            }
        }

        // Remembers the engine already answered, so that each newly created engine gets onInit
        // exactly once.
        TextToSpeech bound = null;
        // The calls property must name a file; each remaining line is one call.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first whitespace run, so a line like speak ["hi"] gives the name speak
            // and the JSON array text.
            String[] nameAndArgs = line.split("\\s+", 2);
            try {
                Method method = methods.get(nameAndArgs[0]);
                if (method == null) {
                    throw new NoSuchMethodException(nameAndArgs[0]);
                }
                JSONArray args = nameAndArgs.length > 1 ? JSON.parseArray(nameAndArgs[1]) : new JSONArray();
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // Arguments are matched by parameter position, so a callback parameter takes a
                // printing lambda but still occupies its index in the JSON array.
                for (int i = 0; i < types.length; i++) {
                    values[i] = types[i] == UniJSCallback.class
                            ? (UniJSCallback) data -> System.out.println("  callback: " + JSON.toJSONString(data))
                            : args.getObject(i, types[i]);
                }
                System.out.println("  returned: " + JSON.toJSONString(method.invoke(module, values)));
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so the exception raised by the module method
                // itself is printed.
                System.out.println("  threw: " + e.getCause());
            } catch (Exception e) {
                System.out.println("  threw: " + e);
            }

            // The device: a newly created engine binds when one is installed, and fails when none is.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // The init result depends only on whether any engine was installed, standing in for
            // the device binding or failing to bind.
            if (tts != null && tts != bound) {
                bound = tts;
                shadowOf(tts).getOnInitListener().onInit(installed ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
            }
            // After every call, once any engine exists, prints the state the shadow recorded,
            // including text spoken so far.
            if (tts != null) {
                System.out.println("  engine: language " + shadowOf(tts).getCurrentLanguage() + ", spoken "
                        + shadowOf(tts).getSpokenTextList() + ", queue mode " + shadowOf(tts).getQueueMode());
            }
        }
    }
}
