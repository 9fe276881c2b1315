/*
 * Checks that the light and door-relay bridge calls reach each board's hardware, running under
 * Robolectric. XingShen's sysfs GPIO files are redirected to a temporary folder and read back. The
 * door serial port is an ordinary temporary file. The relay SDKs' recorded values are polled
 * through Panel.waitFor.
 */
package com.solbeno.meeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solbeno.meeting.LightControl.XingShen;
import com.yf.humansensor.humansensor_manager;
import com.ys.rkapi.Utils.GPIOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A missing file reads as "", so a concatenated match only succeeds once every listed file has
     * been written.
     */
    private String gpio(String name) throws Exception {
        File file = new File(XingShen.GpioPath, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /**
     * Joins the files' contents in the order of names; for example, values 0, 1 and 0 on gpio68,
     * 69 and 138 give "010".
     */
    private void waitForGpio(String[] names, String values) throws Exception {
        Panel.waitFor(() -> {
            StringBuilder now = new StringBuilder();
            for (String name : names) {
                now.append(gpio(name));
            }
            return values.contentEquals(now);
        });
    }

    @Test
    public void lightsOnXingShenGpioAndXingmaSerial() throws Exception {
        XingShen.GpioPath = folder.getRoot().getPath();
        String[] pins = {"gpio68/value", "gpio69/value", "gpio138/value"};
        for (String pin : pins) {
            // XingShen writes into gpioN folders but never creates them, so each pin's folder is
            // made here.
            new File(folder.getRoot(), pin).getParentFile().mkdir();
        }
        MainActivity.JsBridge bridge = Panel.bridge(Panel.main("xingshen"));
        // "outoutout" is reached only when all three pins have had their direction set to out.
        waitForGpio(new String[]{"gpio68/direction", "gpio69/direction", "gpio138/direction"}, "outoutout");
        bridge.setgreen();
        waitForGpio(pins, "010");
        bridge.setred();
        waitForGpio(pins, "001");

        // An ordinary file stands in for the door serial port, so the bytes the app writes can be
        // read back.
        File doorCom = folder.newFile("ttyS0");
        MainActivity xingma = Panel.main("xingma");
        xingma.DoorCom = doorCom.getPath();
        bridge = Panel.bridge(xingma);
        bridge.setgreen();
        // The frame is checked only after all 5 bytes have arrived, so a partly written file is
        // not compared.
        Panel.waitFor(() -> doorCom.length() == 5);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x13, 0x01, 0x02, 0x55}, Files.readAllBytes(doorCom.toPath()));
    }

    @Test
    public void doorRelayOnGoodeeyAndCoffice() throws Exception {
        MainActivity goodeey = Panel.main("goodeey");
        goodeey.opendoor_delay = 200;
        Panel.waitFor(() -> goodeey.goodeey_fd != -1);
        MainActivity.JsBridge bridge = Panel.bridge(goodeey);
        bridge.opendoor("nc");
        // The relay is already set when opendoor returns, and it drops back to 0 only after
        // opendoor_delay, here 200 ms.
        assertEquals(1, humansensor_manager.values[4]);
        Panel.waitFor(() -> humansensor_manager.values[4] == 0);

        MainActivity coffice = Panel.main("coffice");
        coffice.opendoor_delay = 200;
        bridge = Panel.bridge(coffice);
        bridge.opendoor("nc");
        // "nc" writes "0" to GPIO 149 first and "1" after the delay, and "no" does the reverse.
        assertEquals("0", GPIOUtils.values.get(149));
        Panel.waitFor(() -> "1".equals(GPIOUtils.values.get(149)));
        bridge.opendoor("no");
        assertEquals("1", GPIOUtils.values.get(149));
        Panel.waitFor(() -> "0".equals(GPIOUtils.values.get(149)));
    }
}
