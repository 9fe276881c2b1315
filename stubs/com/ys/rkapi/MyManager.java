package com.ys.rkapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.ys.rkapi.Utils.GPIOUtils;

import java.io.FileOutputStream;
import java.net.NetworkInterface;

/**
 * Stand-in for the rk board SDK's manager (not served). Binding "connects" at once and calls
 * onConnect on the main thread, GPIO values go to GPIOUtils.values, the Ethernet MAC is this
 * machine's eth0, and a screenshot is a plain PNG the size of the screen.
 */
public class MyManager {
    public interface ServiceConnectedInterface {
        void onConnect();
    }

    private static MyManager instance;
    private final Context context;
    private boolean bound;

    private MyManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MyManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyManager(context);
        }
        return instance;
    }

    /**
     * Only sets a flag, unlike the SDK, which binds the board's AIDL service; onConnect then
     * follows only if this was called first.
     */
    public void bindAIDLService(Context context) {
        bound = true;
    }

    public void unBindAIDLService(Context context) {
        bound = false;
    }

    public void setConnectClickInterface(final ServiceConnectedInterface connectedInterface) {
        if (bound) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectedInterface.onConnect();
                }
            });
        }
    }

    public void upgradeRootPermissionForExport() {
    }

    public void upgradeRootPermissionForGpio(int gpio) {
    }

    public boolean exportGpio(int gpio) {
        return true;
    }

    public void setGpioDirection(int gpio, int direction) {
    }

    public void writeGpioValue(int gpio, String value) {
        GPIOUtils.writeGpioValue(gpio, value);
    }

    public String getEthMacAddress() {
        try {
            byte[] mac = NetworkInterface.getByName("eth0").getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Saves a dark grey image of the screen's size instead of capturing the display.
     */
    public boolean takeScreenshot(String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
