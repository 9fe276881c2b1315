package com.solbeno.meeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.solbeno.meeting.LightControl.XingShen;
import com.yf.humansensor.humansensor_manager;
import com.ys.rkapi.Utils.GPIOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity.JsBridge board(String hardwareType, MainActivity[] main) {
        Panel.device();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().HardwareType = hardwareType;
        main[0] = controller.setup().get();
        return (MainActivity.JsBridge) shadowOf(main[0].webView).getJavascriptInterface("mybridge");
    }

    private String gpio(String name) throws Exception {
        File file = new File(XingShen.GpioPath, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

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
            new File(folder.getRoot(), pin).getParentFile().mkdir();
        }
        MainActivity[] main = new MainActivity[1];
        MainActivity.JsBridge bridge = board("xingshen", main);
        waitForGpio(new String[]{"gpio68/direction", "gpio69/direction", "gpio138/direction"}, "outoutout");
        bridge.setgreen();
        waitForGpio(pins, "010");
        bridge.setred();
        waitForGpio(pins, "001");

        File doorCom = folder.newFile("ttyS0");
        bridge = board("xingma", main);
        main[0].DoorCom = doorCom.getPath();
        bridge.setgreen();
        Panel.waitFor(() -> doorCom.length() == 5);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x13, 0x01, 0x02, 0x55}, Files.readAllBytes(doorCom.toPath()));
    }

    @Test
    public void doorRelayOnGoodeeyAndCoffice() throws Exception {
        MainActivity[] main = new MainActivity[1];
        MainActivity.JsBridge bridge = board("goodeey", main);
        main[0].opendoor_delay = 200;
        Panel.waitFor(() -> main[0].goodeey_fd != -1);
        bridge.opendoor("nc");
        assertEquals(1, humansensor_manager.values[4]);
        Panel.waitFor(() -> humansensor_manager.values[4] == 0);

        bridge = board("coffice", main);
        main[0].opendoor_delay = 200;
        bridge.opendoor("nc");
        assertEquals("0", GPIOUtils.values.get(149));
        Panel.waitFor(() -> "1".equals(GPIOUtils.values.get(149)));
        bridge.opendoor("no");
        assertEquals("1", GPIOUtils.values.get(149));
        Panel.waitFor(() -> "0".equals(GPIOUtils.values.get(149)));
    }
}
