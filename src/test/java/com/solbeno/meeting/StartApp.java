/*
 * Runs the app once outside the test suite: it starts a local BackendServer over a folder,
 * launches the app through Panel.launch, prints the launcher's status text and the URL the WebView
 * loaded, and stops the backend even when the launch fails.
 */
package com.solbeno.meeting;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import mbackend.BackendServer;

/**
 * The README's start command (left out of the test run by its name): the backend stand-in on this
 * machine, then the app from its launcher to the main screen, as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Sends the app's Log output to standard output, so it appears in the command's console.
        ShadowLog.stream = System.out;
        // The folder comes from the backend.dir system property, or target/backend by default;
        // dist.N.zip files placed there are what the backend offers.
        File folder = new File(System.getProperty("backend.dir", "target/backend"));
        folder.mkdirs();
        BackendServer backend = new BackendServer(folder, Panel.BACKEND_PORT);
        try {
            StartActivity[] started = new StartActivity[1];
            MainActivity main = Panel.launch(started);
            System.out.println("start_tips: " + ((TextView) started[0].findViewById(R.id.start_tips)).getText());
            System.out.println("WebView loaded: " + shadowOf(main.webView).getLastLoadedUrl());
        } finally {
            backend.stop();
        }
    }
}
