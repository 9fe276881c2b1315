/*
 * Base Activity for the meeting screens. On create it asks for camera and storage permissions,
 * hides the system bars, and fills MacAddress with a device id: a wlan0 or MyManager Ethernet MAC,
 * falling back to the Android ID. It also offers recursive delete and file copy helpers, which the
 * dist flow uses. InitLocalDist restores the bundled dist zip from assets and unzips it.
 * DistCheckUpdate asks the backend for a newer version, downloads it with Glide, rebuilds the
 * unzip directory and records the new name through DistUtils. StartActivity calls these two in
 * that order on a worker thread, because the network and download calls block.
 */
package com.solbeno.meeting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.solbeno.meeting.utils.DistUtils;
import com.solbeno.meeting.utils.ZipUtils;
import com.ys.rkapi.MyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tp.xmaihh.serialport.SerialHelper;

public class BaseActivity extends Activity {
    /**
     * Read once when the class loads: the JVM system property meeting.backend overrides the
     * built-in base, and getDistVersion appends /apk_version to it.
     */
    public static final String BackendBase = System.getProperty("meeting.backend", "https://mbackend.example");
    /**
     * Applied separately to connect, read and write in getDistVersion, so each phase may take up
     * to 30 seconds.
     */
    public static final int OkHttpTimeout = 30;
    public static final TimeUnit OkHttpTimeoutUnit = TimeUnit.SECONDS;
    public static String TAG = "meeting_test";
    /**
     * Name of the SharedPreferences file shared by saveRegistered and getRegistered.
     */
    public String RegisteredKey = "Registered";
    /**
     * Starts empty so onCreate fills it from getId; a value set before onCreate runs is kept.
     */
    protected String MacAddress = "";

    /*** 是否存在人脸模块**/
    String hasface = "0";
    String nfc_content = "";

    /*** GPIO识别名称*/
    String HardwareType = "none";
    /*** 门禁串口地址*/
    String DoorCom = "/dev/ttyS0";

    /*** 门禁串口波特率*/
    public int Baud = 9600;
    protected SerialHelper mySerialHelper;

    /*** 瑞芯微串口控制类*/
    protected MyManager mymanager = null;

    /*** 门禁板串口对象*/
    int goodeey_fd = -1;

    /*** 控制打开继电器标志*/
    int goodeey_fd_open = 1;

    /*** 控制关闭继电器标志*/
    int goodeey_fd_close = 0;

    /*** 控制继电器延时门锁保持时间（毫秒）*/
    int opendoor_delay = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 99 is the request code; onRequestPermissionsResult is empty, so a grant or refusal
        // triggers nothing here.
        requestPermissions(99);

        hideVirtualKey(getWindow());

        // The device id is computed once per instance; later reads of MacAddress reuse it.
        if (Objects.equals(MacAddress, ""))
            MacAddress = getId();
    }

    /**
     * 请求相机和存储权限
     *
     * @param code
     */
    @TargetApi(23)
    public void requestPermissions(int code) {
        try {
            // Runtime permissions exist only from API 23; on older versions they are granted at
            // install, so nothing is requested.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                List<String> mPermissionList = new ArrayList<String>();// 创建一个list集合
                if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    mPermissionList.add(android.Manifest.permission.CAMERA);//Camera
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    mPermissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    mPermissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Only permissions not yet granted are asked for; when all three are granted no
                // dialog appears. The list is copied into an array because the framework method
                // takes String[].
                if (mPermissionList.size() >= 1) {
                    String[] requestPermission = new String[mPermissionList.size()];
                    for (int i = 0; i < requestPermission.length; i++) {
                        requestPermission[i] = mPermissionList.get(i);
                    }
                    // This is the framework two-argument requestPermissions, not a recursive call
                    // to this one-argument method.
                    requestPermissions(requestPermission, code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    /**
     * 删除指定的文件或整个文件夹
     *
     * @param src 要删除的文件或文件夹
     */
    public void deleteFile(File src) {
        // Depth-first: children are removed before their directory because File.delete fails on a
        // non-empty directory. A path that does not exist is a no-op.
        if (src.exists()) {
            // 是文件的话 直接删除就行了
            if (src.isFile()) {
                src.delete();
            }
            // 是文件夹的话先清空文件夹下的子文件
            else if (src.isDirectory()) {
                File[] files = src.listFiles();
                // 递归删除子文件和子文件夹
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // 最后删除自己
            src.delete();
        }
    }

    /**
     * 递归删除文件或文件夹
     *
     * @param file 要删除的文件或文件夹
     **/
    public void mydeleteFile(File file) {
        // Same depth-first removal as deleteFile; clearCache and DistCheckUpdate use this one.
        if (file.exists()) {//判断文件是否存在
            if (file.isFile()) {//判断是否是文件
                file.delete();//删除文件
            } else if (file.isDirectory()) {//否则如果它是一个目录
                File[] files = file.listFiles();//声明目录下所有的文件 files[]
                for (int i = 0; i < files.length; i++) {//遍历目录下所有的文件
                    mydeleteFile(files[i]);//把每个文件用这个方法进行迭代
                }
            }
            file.delete();//删除文件夹
        }
    }


    /**
     * 将一个文件拷贝到另一个文件
     *
     * @param srcFile 原文件
     * @param desFile 目标文件
     **/
    protected boolean copy(File srcFile, File desFile) {

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            // FileOutputStream creates desFile or truncates it, so an existing target is
            // overwritten. Data moves in 1024-byte chunks.
            out = new FileOutputStream(desFile);
            byte[] buf = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or copying gives false; DistCheckUpdate then stops before
            // it touches the unzipped dist.
            return false;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 获取Mac地址，瑞芯微主板读取以太网Mac，其它读取wlan0的Mac
     */
    public String getMac_NET() {
        // Stays empty when no wlan0 interface exists or an error is thrown; getId then falls back
        // to the Android ID.
        String strMacAddr = "";
        // For these HardwareType names the Ethernet MAC comes from MyManager; every other value
        // reads the wlan0 interface.
        if (!HardwareType.equals("xingshen1") && !HardwareType.equals("xingshen1_blue")
                && !HardwareType.equals("xingshen") && !HardwareType.equals("xingshen3128")
                && !HardwareType.equals("xingshen1close") && !HardwareType.equals("coffice")) {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    // A wlan0 without a hardware address ends the search with an empty result.
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints a byte as unsigned, e.g. byte -85 gives "AB". Six bytes
                        // build "AB:01:23:45:67:89:", and the trailing colon is then removed,
                        // leaving 17 characters.
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    strMacAddr = res1.toString();
                }
            } catch (Throwable e) {
            }
        } else {
            strMacAddr = MyManager.getInstance(this).getEthMacAddress();
        }
        return strMacAddr;
    }

    /**
     * 获取Android ID，为空时使用设备序列号
     */
    public String getAndroidId() {
        // Second choice in getId, used only when no MAC was found.
        String androidId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        if (androidId.isEmpty()) {
            androidId = Build.SERIAL;
        }
        return androidId;
    }


    /**
     * 获取设备标识（通用），优先使用Mac地址
     *
     * @return
     */
    public String getId() {
        // A wlan0 MAC gives e.g. "AB:01:23:45:67:89"; a null or empty MAC returns the Android ID
        // instead.
        String mac = getMac_NET();
        if (mac == null || mac.isEmpty()) {
            mac = getAndroidId();
        }
        return mac;
    }

    /**
     * 存储当前已绑定的状态
     *
     * @param v true
     */
    protected void saveRegistered(boolean v) {
        // apply writes to disk in the background, but getRegistered in the same process sees the
        // new value at once; a missing key reads as false.
        SharedPreferences preferences = getSharedPreferences(RegisteredKey, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("reg", v);
        editor.apply();
    }

    /**
     * 获取已绑定的状态
     *
     * @return
     */
    protected boolean getRegistered() {
        SharedPreferences preferences = getSharedPreferences(RegisteredKey, Activity.MODE_PRIVATE);
        return preferences.getBoolean("reg", false);
    }


    /**
     * 隐藏底部多余按键
     *
     * @param mWindow
     */
    public void hideVirtualKey(Window mWindow) {
        try {
            int visibility;
            if (Build.VERSION.SDK_INT >= 19) {
                // Immersive sticky (API 19 and up) lets a swipe show the bars briefly and then
                // hides them again; older versions use low-profile dimming with the hide flags
                // instead.
                visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            // Errors are swallowed, so this call cannot stop onCreate.
            mWindow.getDecorView().setSystemUiVisibility(visibility);
        } catch (Throwable e) {

        }
    }


    /**
     * 本地缓存删除方法
     **/
    public void clearCache(WebView webview, Context context) {
        // Removes the app cache directory and the whole dist directory; afterwards InitLocalDist
        // finds the stored archive missing and restores the bundled default.
        mydeleteFile(getCacheDir().getAbsoluteFile());
        mydeleteFile(DistUtils.getDistDir(context));
        //清除webview的cache
        if (webview != null) {
            try {
                // true also deletes the WebView's cached files on disk, not only those in memory.
                webview.clearCache(true);
                webview.clearHistory();
            } catch (Exception e) {
            }
        }
        Toast.makeText(context, "清除缓存成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * 复制apk内置的dist资源文件
     */
    public void InitLocalDist(Context context) {
        try {
            String filename = DistUtils.GetFilename(context);
            File DistDir = DistUtils.getDistDir(context);
            // Runs only when the archive named by the stored filename or the unzip directory is
            // missing; an intact install is left as it is.
            if (!new File(DistDir, filename).exists() || !DistUtils.getUnzipDir(context).exists()) {
                // 没有dist压缩包或解压目录时，从assets复制默认dist
                DistUtils.SetFilename(context, DistUtils.DistDefaultFilename);
                if (DistUtils.copyAssetAndWrite(context, DistUtils.DistDefaultFilename, DistDir)) {
                    Log.e(TAG, "初始化dist成功");
                    File src = new File(DistDir, DistUtils.DistDefaultFilename);
                    File dist = new File(DistDir, DistUtils.DistUnzipDir);
                    //  解压移动过来的dist压缩包
                    if (!dist.exists()) {
                        ZipUtils.UnZipFolder(src.getAbsolutePath(), dist.getAbsolutePath());
                    }
                } else {
                    Toast.makeText(context, "初始化dist失败，请尝试重启应用！", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * dist检查更新
     */
    public void DistCheckUpdate(Context context) {
        try {
            String filename = DistUtils.GetFilename(context);
            // The current version is derived from the stored archive name by DistUtils;
            // getDistVersion returns an empty URL when nothing newer exists.
            int version = DistUtils.getDistFileVersion(filename);
            String url = getDistVersion(version);
            if (!Objects.equals(url, "")) {
                String distDirPath = DistUtils.getDistDir(context).getAbsolutePath();
                // The new name is the URL tail after the last slash, e.g. a URL ending in
                // /dist_7.zip gives dist_7.zip.
                String newFilename = url.substring(url.lastIndexOf("/") + 1);
                // get() blocks until the download finishes, which is why this runs on a worker
                // thread. The file lands in Glide's cache and is then copied into the dist
                // directory.
                File file = Glide.with(context)
                        .load(url)
                        .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
                File dist = new File(distDirPath, newFilename);

                // The copy comes before the unzip directory is cleared, so a failed copy leaves
                // the current unzipped dist in place.
                if (!copy(file, dist)) {
                    return;
                }
                Log.e(TAG, "run: download success" + dist.getAbsolutePath());
                //清空解压文件夹
                mydeleteFile(DistUtils.getUnzipDir(context));
                ZipUtils.UnZipFolder(dist.getAbsolutePath(), DistUtils.getUnzipDir(context).getAbsolutePath());
                // The stored name is switched last; if unzipping throws, it still names the old
                // archive, and the next check compares against the old version.
                DistUtils.SetFilename(context, newFilename);
                Log.e(TAG, "DistCheckUpdate GetFilename: " + DistUtils.GetFilename(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "DistCheckUpdate error: " + e.getMessage());
        }
    }

    /**
     * 获取最新的dist版本信息
     * 终端传入当前版本号，有新版本时返回下载地址，否则返回空串
     *
     * @param version
     * @return
     */
    public String getDistVersion(int version) {
        // Expects JSON like {"code":0,"data":{"version_code":7,"url":...}}; called with version 5
        // it returns the url, and with 7 or more it returns an empty string.
        try {
            String url = BackendBase + "/apk_version";
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(OkHttpTimeout, OkHttpTimeoutUnit)
                    .readTimeout(OkHttpTimeout, OkHttpTimeoutUnit)
                    .writeTimeout(OkHttpTimeout, OkHttpTimeoutUnit)
                    .build();

            Response response = client.newCall(request).
                    execute();
            // The body is read before the status check so that it is logged even for an error
            // status; a non-2xx status then yields an empty string.
            String response_text = response.body().string();
            Log.e(TAG, "getDistVersion success **************** " + response_text);

            if (response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(response_text);
                // A nonzero code, a missing field or a network failure all end as an empty string,
                // which DistCheckUpdate treats as no update.
                if (jsonObject.getInt("code") == 0) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    int version_code = data.getInt("version_code");
                    if (version_code > version) {
                        return data.getString("url");
                    }
                }
            }
            return "";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getDistVersion fail **************** " + e.getMessage());
        }
        return "";
    }
}
