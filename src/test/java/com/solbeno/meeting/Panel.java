/*
 * Hosts the app for tests and the start command. Panel.device stores a fixed ANDROID_ID, and the
 * other helpers call it before building activities, so the bridge's device id is predictable. main
 * builds MainActivity for a given board type, and bridge fetches its "mybridge" interface. launch
 * drives StartActivity to the activity it opens. waitFor turns asynchronous app work into a
 * bounded polling loop on the main looper.
 */
package com.solbeno.meeting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Does the host's part for the tests and the start command: launch, wait, hand on. */
public class Panel {
    public static final String DEVICE_ID = "panel-android-id";
    public static final int BACKEND_PORT = Integer.parseInt(BaseActivity.BackendBase.replaceAll(".*:", ""));

    /** Puts the ANDROID_ID that a device always has. */
    public static Context device() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        return app;
    }

    /** Creates the main screen on the board that hardwareType names, as the field would name it when the app starts. */
    public static MainActivity main(String hardwareType) {
        device();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The field is set before setup() runs onCreate, so onCreate already sees the chosen
        // board.
        controller.get().HardwareType = hardwareType;
        return controller.setup().get();
    }

    public static MainActivity.JsBridge bridge(MainActivity main) {
        // Gives the object the activity registered under "mybridge", or null if none was added.
        return (MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("mybridge");
    }

    /** Creates the launcher activity, idles the main looper until it opens the next one, and creates that. */
    public static MainActivity launch(StartActivity[] started) throws Exception {
        Context app = device();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is not StartActivity, since the rest assumes
        // StartActivity opens MainActivity.
        if (!StartActivity.class.getName().equals(launch.getComponent().getClassName())) {
            throw new AssertionError("launcher is " + launch.getComponent());
        }
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // The one-element array lets callers inspect the launcher activity after this returns the
        // main one.
        started[0] = start;
        Intent next = waitFor(() -> {
            Intent intent = shadowOf(start).getNextStartedActivity();
            // the permission request goes to the system's permission controller, not to an activity of the app
            return intent == null || intent.getComponent() == null ? null : intent;
        });
        // MainActivity is built from the intent StartActivity started, so any extras it carries
        // reach onCreate.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Idles the main looper until the condition gives a value (not null or false), 30 s at most. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // 300 rounds with a 100 ms sleep each give the 30 s limit; idling first runs every task
        // posted to the main looper before the condition is checked.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Boolean.FALSE is treated like null, so a Callable<Boolean> and a Callable returning
            // any other object both work.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
