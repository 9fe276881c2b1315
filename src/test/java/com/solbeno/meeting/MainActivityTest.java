/*
 * Exercises the main screen's WebView client, JavaScript bridge, periodic polling and keyboard
 * card reader, all under Robolectric. Each test builds a MainActivity through Panel.main and
 * reaches the bridge registered as "mybridge". Results are read from Robolectric shadows: the last
 * loaded or evaluated JavaScript, toasts, alarms and the killed process. A local BackendServer is
 * started where an upload must be received.
 */
package com.solbeno.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.solbeno.meeting.utils.DistUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyEvent;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import mbackend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a minimal GET request with only the URL and main-frame flag set, which is all
     * onReceivedError is given to tell a page from a subresource.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void clientServesFontsLoadsLinksInPlaceAndResetsDistOnPageError() throws Exception {
        MainActivity main = Panel.main("none");
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.getSettings().getMixedContentMode());

        WebResourceResponse font = client.shouldInterceptRequest(main.webView, "file:///android_asset_font/dist.820.zip");
        assertTrue(font.getData().read() >= 0);
        assertNull(client.shouldInterceptRequest(main.webView, "file:///android_asset_font/missing.ttf"));

        // Returning true means the client loaded the link into the same WebView itself, as
        // getLastLoadedUrl then shows.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "https://room.example/today"));
        assertEquals("https://room.example/today", shadowOf(main.webView).getLastLoadedUrl());

        // A non-default dist name is set first so that a reset to DistDefaultFilename can be seen.
        DistUtils.SetFilename(main, "dist.821.zip");
        WebResourceError missing = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "missing"; }
        };
        // An error on a subresource such as an image must leave the dist name alone.
        client.onReceivedError(main.webView, request("https://room.example/logo.png", false), missing);
        assertEquals("dist.821.zip", DistUtils.GetFilename(main));
        // Only a main-frame error on the unzipped index falls back to the default dist.
        client.onReceivedError(main.webView, request(DistUtils.getUnzipIndex(main), true), missing);
        assertEquals(DistUtils.DistDefaultFilename, DistUtils.GetFilename(main));
    }

    @Test
    public void registeredPanelCallsGonextEveryFiveSeconds() throws Exception {
        MainActivity main = Panel.main("none");
        // Waits 10.5 s of real time, two five-second periods, then runs the queued main-looper
        // work; an unregistered panel must still have evaluated no JavaScript.
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("unregistered", shadowOf(main.webView).getLastEvaluatedJavascript());

        Panel.bridge(main).setreg();
        assertTrue(main.getRegistered());
        // waitFor returns as soon as any JavaScript has been evaluated after setreg.
        Panel.waitFor(() -> shadowOf(main.webView).getLastEvaluatedJavascript());
        assertEquals("javascript:gonext();", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeGivesDeviceIdAndNoFace() {
        MainActivity.JsBridge bridge = Panel.bridge(Panel.main("none"));
        // getmac returns the ANDROID_ID that Panel.device stored, not a hardware address.
        assertEquals(Panel.DEVICE_ID, bridge.getmac());
        assertEquals("0", bridge.hasface());
        bridge.opencamera();
        assertEquals("暂无人脸功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearcacheDeletesCacheAndDist() throws Exception {
        MainActivity main = Panel.main("none");
        // Creates the unzipped dist first so that clearcache has both a cache file and a dist
        // folder to remove.
        main.InitLocalDist(main);
        File cached = new File(main.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile() && DistUtils.getUnzipDir(main).exists());

        Panel.bridge(main).clearcache();
        assertFalse(new File(main.getExternalFilesDir(null), "dist").exists());
        assertFalse(cached.exists());
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hidevirtualExitappAndRestartapp() {
        MainActivity main = Panel.main("none");
        // Clears the flags first so the check below proves that hidevirtual set HIDE_NAVIGATION.
        main.getWindow().getDecorView().setSystemUiVisibility(0);
        Panel.bridge(main).hidevirtual();
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // restartapp is expected to schedule an alarm more than 4 s ahead that starts
        // StartActivity, and then kill the process; ShadowProcess records the kill instead of
        // performing it.
        Panel.bridge(main).restartapp();
        assertEquals("App即将重新启动", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 4000);
        assertEquals(StartActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // exitapp is expected to finish the activity, which isFinishing reports.
        Panel.bridge(main).exitapp();
        assertTrue(main.isFinishing());
    }

    @Test
    public void opendoorscanOpensTheLockOrSaysWhy() {
        MainActivity main = Panel.main("none");
        // Enabling the default adapter lets the lock client's Bluetooth check pass, so the first
        // call reaches the lock and the empty mac and data of the second produce the failure
        // reason.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Panel.bridge(main).opendoorscan("AA:BB:CC:DD:EE:FF", "lock-data");
        assertEquals("开锁成功！", ShadowToast.getTextOfLatestToast());
        Panel.bridge(main).opendoorscan("", "");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("开锁失败：.+"));
    }

    @Test
    public void getscreenUploadsWebViewShotWithDeviceId() throws Exception {
        // The backend saves the uploaded shot under the id given to getscreen, here "room-7", in
        // the temporary folder.
        BackendServer backend = new BackendServer(folder.getRoot(), Panel.BACKEND_PORT);
        try {
            MainActivity main = Panel.main("none");
            // the frame that a device's layout gives goes to Robolectric's WebView provider, not the view
            main.webView.setRight(480);
            main.webView.setBottom(320);
            Panel.bridge(main).getscreen("room-7");
            File shot = new File(folder.getRoot(), "room-7");
            // Waits for more than 8 bytes, so a file that exists but is still empty or short is
            // not taken as the finished upload.
            Panel.waitFor(() -> shot.exists() && shot.length() > 8);
            // The upload is expected to carry the device id as its Authorization header.
            assertEquals(Panel.DEVICE_ID, backend.lastAuthorization);
        } finally {
            backend.stop();
        }
    }

    /** Android names key codes in native code, which Robolectric leaves out: this names them from KeyEvent's constants. */
    @Implements(KeyEvent.class)
    public static class ShadowKeyNames extends ShadowKeyEvent {
        /**
         * Scans KeyEvent's public int fields named KEYCODE_*; KEYCODE_1 has value 8, so 8 gives
         * substring(8) of "KEYCODE_1", which is "1". A code no constant matches gives null.
         */
        @Implementation
        protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
            for (Field field : KeyEvent.class.getFields()) {
                if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == keyCode) {
                    return field.getName().substring(8);
                }
            }
            return null;
        }
    }

    /**
     * Each digit's key-down is consumed and its key-up is not; ENTER then sends the collected
     * digits, "123", to bridgenfcjudge.
     */
    @Test
    @Config(shadows = ShadowKeyNames.class)
    public void keyboardWedgeSendsCardOnEnter() {
        MainActivity main = Panel.main("none");
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3}) {
            assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("javascript:bridgenfcjudge('123');", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void cofficeWithoutSerialPortSaysCardReaderFailed() {
        // The coffice board opens a card-reader serial port at start; with none present, the
        // failure toast is expected.
        Panel.main("coffice");
        assertTrue(ShadowToast.showedToast("刷卡功能开启失败"));
    }
}
