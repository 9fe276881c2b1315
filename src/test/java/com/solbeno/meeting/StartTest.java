/*
 * Checks the startup path from launcher to main screen against a BackendServer that runs over each
 * test's temporary folder. Depending on which dist.N.zip files that folder holds, the app installs
 * its bundled dist, updates to a newer one once, or keeps the current one. page reads the
 * installed index.html so the tests can tell which dist was unzipped.
 */
package com.solbeno.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.solbeno.meeting.utils.DistUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mbackend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;
    private final StartActivity[] started = new StartActivity[1];

    /**
     * A new backend per test over a folder that starts empty, so each test decides which dist zips
     * exist.
     */
    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(folder.getRoot(), Panel.BACKEND_PORT);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Reads dist/index.html from the unzip folder, where every installed dist is expected to put
     * its page.
     */
    private String page(MainActivity main) throws Exception {
        File index = new File(DistUtils.getUnzipDir(main), "dist/index.html");
        return new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startInstallsBundledDistAndOpensMain() throws Exception {
        // With no zip on the backend, the bundled dist has to be installed and shown, and
        // StartActivity has to finish after opening the main screen.
        MainActivity main = Panel.launch(started);

        assertTrue(page(main).contains("function bridgenfcjudge(card)"));
        assertEquals("检测完毕", ((TextView) started[0].findViewById(R.id.start_tips)).getText().toString());
        assertTrue(started[0].isFinishing());
        assertEquals(DistUtils.getUnzipIndex(main), shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(shadowOf(main.webView).getJavascriptInterface("mybridge") != null);
    }

    @Test
    public void startUpdatesToNewerDistOnce() throws Exception {
        // A zip holding only "dist/index.html", with no folder entry, named so the backend offers
        // it as version 821.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.newFile("dist.821.zip")));
        zip.putNextEntry(new ZipEntry("dist/index.html"));
        zip.write("<html>821</html>".getBytes(StandardCharsets.UTF_8));
        zip.close();

        MainActivity main = Panel.launch(started);
        assertEquals("<html>821</html>", page(main));
        assertEquals("dist.821.zip", DistUtils.GetFilename(main));

        // The marker survives the second launch only if dist.821.zip is not unzipped again while
        // it is already installed.
        File marker = new File(DistUtils.getUnzipDir(main), "marker");
        assertTrue(marker.createNewFile());
        Panel.launch(started);
        assertTrue("second start unzipped again", marker.exists());
    }

    @Test
    public void startKeepsDistWhenNothingNewerOrBackendDown() throws Exception {
        // An empty file named for version 820: no download may replace the current dist, and its
        // unreadable content would fail if it were unzipped.
        folder.newFile("dist.820.zip");
        MainActivity main = Panel.launch(started);
        assertEquals("dist.820.zip", DistUtils.GetFilename(main));

        // With the backend stopped, the version check cannot be answered, and the installed dist
        // must still be used.
        backend.stop();
        main = Panel.launch(started);
        assertEquals("dist.820.zip", DistUtils.GetFilename(main));
        assertTrue(page(main).contains("mybridge.getmac()"));
    }
}
