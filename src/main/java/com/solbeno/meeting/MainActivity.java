/*
 * Hosts a full-screen WebView page for a meeting-room device and connects it to the hardware: door
 * locks, indicator lights, a card reader and screenshots. onCreate prepares the TTLock Bluetooth
 * service and starts a repeating timer. Each tick of that timer goes through the main-thread
 * handler to call the page's gonext() function. onCreate then opens the card serial port on
 * "coffice" hardware, sets up the light pins on a background thread and finally loads the local
 * page. The page drives the device through JsBridge methods, and card numbers flow back to the
 * page through bridgenfcjudge(), either from the serial port or from key events. Almost every
 * branch depends on the inherited HardwareType string, so a new device type needs matching
 * branches in initLightControl, setGreen, setRed and openDoor.
 */
package com.solbeno.meeting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bradezo.androidserialport.SerialPort;
import com.solbeno.meeting.LightControl.XingShen;
import com.solbeno.meeting.LightControl.YiLaiDun;
import com.solbeno.meeting.utils.DistUtils;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.LockError;
import com.yf.humansensor.humansensor_manager;
import com.ys.rkapi.MyManager;
import com.ys.rkapi.Utils.GPIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.utils.ByteUtil;

public class MainActivity extends BaseActivity {
    WebView webView;
    /**
     * Created in onCreate without a Looper argument, so it is bound to the main thread's looper.
     * Timer ticks are posted here because WebView calls such as evaluateJavascript have to run on
     * the UI thread.
     */
    private Handler handler;
    private Context mContext;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Period of the gonext() poll in milliseconds. The first tick comes after a fixed 10 s and
     * then one follows every 5 s.
     */
    private int timerMs = 5 * 1000;
    /**
     * Only created on "coffice" hardware and null everywhere else, which is why onDestroy checks
     * it before closing.
     */
    private SerialHelper serialHelper;


    /**
     * Runs on the Timer thread. what=200 is the only code handleMessage acts on; any other code is
     * ignored.
     */
    private void sendGoNextMessage() {
        Message msg = Message.obtain();
        msg.what=200;
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        // The Bluetooth service is prepared here and stopped in onDestroy, and openDoorScan needs
        // it running. A disabled adapter is only logged, so startup continues either way.
        TTLockClient.getDefault().prepareBTService(getApplicationContext());
        Boolean isBleEnable = TTLockClient.getDefault().isBLEEnabled(mContext);
        Log.e(TAG, "isBLEEnabled: "+isBleEnable );
        if (isBleEnable) {
            Log.e(TAG, "Bluetooth 初始化成功！");
        } else {
            Log.e(TAG, "Bluetooth 初始化失败！");
        }

        handler = new Handler(){
            public void handleMessage(Message msg){
                if (msg.what == 200) {
                    // Registration is read again on every tick, so once the page calls
                    // mybridge.setreg() the next tick already starts calling gonext(), with no
                    // restart needed.
                    boolean ishasRegistered = getRegistered();
                    // webView is null until the findViewById call further down in onCreate has
                    // run, and again after destroyWebView, so a tick in either window does
                    // nothing.
                    if(webView==null)return;
                    String url = webView.getUrl();
                    if(url!=null && !TextUtils.isEmpty(url)){
                        if (ishasRegistered){
                            // Pages whose URL contains /template or /nonet are skipped. On any
                            // other page of a registered device, gonext() runs on every tick and
                            // its result is discarded because the callback is null.
                            if (!url.contains("/template") && !url.contains("/nonet")) {
                                webView.evaluateJavascript("javascript:"+"gonext();", null);
                            }
                        }
                    }
                }
            }
        };
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                sendGoNextMessage();
            }
        };
        // Example: with timerMs = 5000, ticks fall at 10 s, 15 s, 20 s and so on after onCreate.
        // The timer is cancelled in onDestroy.
        timer.schedule(timerTask, 10*1000, timerMs);



        //初始化串口设备
        if (HardwareType.equals("coffice")) {
            try {
                // Opens /dev/ttyS5 at 9600 baud. The port opens before the WebView is looked up,
                // so data arriving before then reaches webviewCard while webView is still null and
                // is dropped.
                serialHelper = new SerialHelper("/dev/ttyS5",  9600) {
                    @Override
                    protected void onDataReceived(final ComBean comBean) {
                        // Each received chunk is turned into a hex string by ByteUtil and passed
                        // to the page as is. The hop through runOnUiThread keeps the WebView call
                        // on the main thread, whichever thread delivers the data.
                        final String Result = ByteUtil.ByteArrToHex(comBean.bRec);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webviewCard(Result);
                            }
                        });
                    }
                };
                // If open() throws, serialHelper stays assigned, so onDestroy still calls close()
                // on it. The rest of onCreate runs either way.
                serialHelper.open();
             } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "刷卡功能开启失败", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
        }

        //初始化指示灯控制设备
        initLightControl();

        // All settings and the bridge object are applied before loadUrl at the end, so the very
        // first page load already has JavaScript, DOM storage and mybridge available.
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // 设置与Js交互的权限(允许加载Javascript脚本)
        webSettings.setJavaScriptEnabled(true);
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);
        //支持本地缓存，离线加载
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024); //8MB
        // App cache files go into the app's private cache directory, capped at 8 MB by the line
        // above.
        webSettings.setAppCachePath(this.getCacheDir().getAbsolutePath());
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // 允许webview对文件的操作
        webSettings.setAllowFileAccess(true);
        // The local page may load files, but file: URLs may not read other file: URLs or
        // cross-origin content.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        //不支持缩放，隐藏缩放按钮
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);


        // Lets page script call window.open without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //autoPlay
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        //不加载混合内容
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 设置定义的与Js交互的对象类到WebView中
        webView.addJavascriptInterface(new JsBridge(), "mybridge");


        // 为WebView设置一个WebViewClient对象
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links load inside this same WebView. Because true is returned for
                // every URL, links with any other scheme are dropped and never handed to another
                // app. Only an exception from loadUrl returns false, which leaves the load to
                // WebView.
                Log.d(TAG, "shouldOverrideUrlLoading: "+url);
                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                // Requests whose URL contains /android_asset_font/ are served from the APK assets
                // instead of the network, so the page can reference bundled fonts by URL.
                if (url != null && url.contains("/android_asset_font/")) {
                    try {
                        String assetPath = url.substring(url.indexOf("/android_asset_font/") + 20); // 取 "/android_asset_font/" 之后的资源路径
                        AssetManager am = mContext.getAssets(); // 获得该应用的AssetManager
                        InputStream is = am.open(assetPath);
                        // Every asset gets the same generic MIME type. The opened stream is handed
                        // to WebView, which reads from it.
                        response = new WebResourceResponse("application/octet-stream", "UTF8", is); // 根据情况来构造
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A missing asset, or any URL without the prefix, falls back to normal loading by
                // the superclass.
                if(null == response)
                {
                    return super.shouldInterceptRequest(view, url);
                }
                return response;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // getDescription() needs API 23, so older devices skip the toast but still run the
                // recovery below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Toast.makeText(mContext, "onReceivedError "+error.getDescription(), Toast.LENGTH_LONG).show();
                }
                // Only a failed main-frame load triggers recovery; sub-resource errors leave the
                // cache alone. Recovery clears the cache and sets the stored page name back to
                // DistUtils.DistDefaultFilename.
                if (request.isForMainFrame()) {
                    webView.clearCache(true);
                    DistUtils.SetFilename(mContext, DistUtils.DistDefaultFilename);
                }
                super.onReceivedError(view, request, error);
            }
        });

        // 加载需要显示的网页
        String DistPath = DistUtils.getUnzipIndex(mContext);
        // The start URL is whatever DistUtils.getUnzipIndex returns for this context.
        // onReceivedError above feeds back into DistUtils by resetting its filename.
        webView.loadUrl(DistPath);
    }

    //初始化控制设备
    public void initLightControl() {

        // All setup runs on a new thread so the root-permission and GPIO calls do not block
        // onCreate. Any Throwable is only logged, which leaves the lights unconfigured while the
        // app keeps running.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    // Uses the XingShen static helpers for pins 138, 68 and 69, the same pins
                    // setGreen and setRed write on this type. A pin gets its permission and
                    // direction only if exportGpio returns true.
                    if (HardwareType.equals("xingshen")) {
                        mymanager = MyManager.getInstance(MainActivity.this);
                        mymanager.bindAIDLService(MainActivity.this);
                        XingShen.upgradeRootPermissionForExport();
                        if (XingShen.exportGpio(138)) {
                            XingShen.upgradeRootPermissionForGpio(138);
                            XingShen.setGpioDirection(138, 0);
                        }
                        if (XingShen.exportGpio(68)) {
                            XingShen.upgradeRootPermissionForGpio(68);
                            XingShen.setGpioDirection(68, 0);
                        }
                        if (XingShen.exportGpio(69)) {
                            XingShen.upgradeRootPermissionForGpio(69);
                            XingShen.setGpioDirection(69, 0);
                        }

                    } else if (HardwareType.equals("xingshen1") || HardwareType.equals("xingshen1_blue") || HardwareType.equals("xingshen3128")) {
                        mymanager = MyManager.getInstance(MainActivity.this);
                        mymanager.bindAIDLService(MainActivity.this);
                        // Setup waits for onConnect because mymanager's calls go through the bound
                        // AIDL service. Pins 1 to 4 are then exported, given direction 0 and
                        // written "0". writeGpioValue runs for every pin even when exportGpio
                        // returns false.
                        mymanager.setConnectClickInterface(new MyManager.ServiceConnectedInterface() {
                            @Override
                            public void onConnect() {
                                try {
                                    mymanager.upgradeRootPermissionForExport();
                                    String[] gpio = new String[]{"1","2","3","4"};
                                    for (int j=0; j<gpio.length; j++) {
                                        if (mymanager.exportGpio(Integer.parseInt(gpio[j]))) {
                                            mymanager.upgradeRootPermissionForGpio(Integer.parseInt(gpio[j]));
                                            mymanager.setGpioDirection(Integer.parseInt(gpio[j]), 0);
                                        }
                                        mymanager.writeGpioValue(Integer.parseInt(gpio[j]),  "0");
                                    }
                                } catch (Throwable throwable) {
                                    Log.e(TAG, "initLightControl error", throwable);
                                }

                            }
                        });
                    } else if (HardwareType.equals("xingshen1close")) {
                        mymanager = MyManager.getInstance(MainActivity.this);
                        mymanager.bindAIDLService(MainActivity.this);
                        mymanager.setConnectClickInterface(new MyManager.ServiceConnectedInterface() {
                            @Override
                            public void onConnect() {
                                mymanager.upgradeRootPermissionForExport();
                                String[] gpio = new String[]{"1","2","3","4"};
                                for (int j=0; j<gpio.length; j++) {
                                    if (mymanager.exportGpio(Integer.parseInt(gpio[j]))) {
                                        mymanager.upgradeRootPermissionForGpio(Integer.parseInt(gpio[j]));
                                        mymanager.setGpioDirection(Integer.parseInt(gpio[j]), 0);
                                    }
                                    mymanager.writeGpioValue(Integer.parseInt(gpio[j]),  "0");
                                }

                            }
                        });

                        // These four writes run right after binding, without waiting for
                        // onConnect. onConnect writes "0" to the same pins again once the service
                        // connects.
                        mymanager.writeGpioValue(1,  "0");
                        mymanager.writeGpioValue(2,  "0");
                        mymanager.writeGpioValue(3,  "0");
                        mymanager.writeGpioValue(4,  "0");
                    } else if (HardwareType.equals("goodeey")) {
                        Log.e(TAG, "run: goodeey init");
                        // The returned descriptor is kept in goodeey_fd. setGreen, setRed and
                        // openDoor skip their goodeey writes while it is -1.
                        goodeey_fd = humansensor_manager.open();

                    } else if (HardwareType.equals("yilaidun")) {// 亿来盾 绿色
                        // Runs a shell command through YiLaiDun.adbcommand that writes a value
                        // into a sysfs node. yilaidun starts with 0x03 and yilaidun_close with
                        // 0x02; setGreen and setRed later write 0x05 and 0x04 on yilaidun only.
                        String command = "echo w 0x03 > ./sys/devices/platform/led_con_h/zigbee_reset";
                        YiLaiDun.adbcommand(command);
                    }else if (HardwareType.equals("yilaidun_close")) {//红色
                        String command = "echo w 0x02 > ./sys/devices/platform/led_con_h/zigbee_reset";
                        YiLaiDun.adbcommand(command);
                    }  else if (HardwareType.equals("coffice")) {
                        // coffice only binds the service here. Its pins 1 and 2 are written later
                        // by setGreen and setRed, and pin 149 by openDoor through GPIOUtils.
                        mymanager = MyManager.getInstance(mContext);
                        mymanager.upgradeRootPermissionForExport();
                        mymanager.bindAIDLService(mContext);
                        mymanager.setConnectClickInterface(new MyManager.ServiceConnectedInterface() {
                            @Override
                            public void onConnect() {
                                Toast.makeText(mContext, "ysapi success", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Throwable throwable) {
                    Log.e(TAG, "initLightControl error", throwable);
                }
            }
        }).start();
    }

    /**
     * Switches the indicator to green on a new thread, so callers, including JsBridge, return at
     * once. On GPIO types every light pin is first written "0" and then one pin "1": pin 69 on
     * xingshen, 2 on xingshen1, 3 on xingshen1_blue and 1 on xingshen3128. Types with no branch
     * here, such as xingshen1close, do nothing.
     */
    public void setGreen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (HardwareType.equals("xingshen")) {
                        XingShen.writeGpioValue(68,  "0");
                        XingShen.writeGpioValue(69,  "0");
                        XingShen.writeGpioValue(138,  "0");
                        XingShen.writeGpioValue(69,  "1");
                    } else if (HardwareType.equals("xingshen1")) {
                        mymanager.writeGpioValue(1,  "0");
                        mymanager.writeGpioValue(2,  "0");
                        mymanager.writeGpioValue(3,  "0");
                        mymanager.writeGpioValue(2,  "1");
                    } else if (HardwareType.equals("xingshen1_blue")) {
                        mymanager.writeGpioValue(1,  "0");
                        mymanager.writeGpioValue(2,  "0");
                        mymanager.writeGpioValue(3,  "0");
                        mymanager.writeGpioValue(3,  "1");
                    } else if (HardwareType.equals("xingshen3128")) {
                        mymanager.writeGpioValue(1,  "0");
                        mymanager.writeGpioValue(2,  "0");
                        mymanager.writeGpioValue(3,  "0");
                        mymanager.writeGpioValue(1,  "1");
                    } else if (HardwareType.equals("goodeey")) {
                        // Skipped when open() failed. For green, gpio3 gets goodeey_fd_open while
                        // gpio1 and gpio2 get goodeey_fd_close.
                        if(goodeey_fd != -1) {
                            humansensor_manager.set_gpio1_value(goodeey_fd,  goodeey_fd_close);
                            humansensor_manager.set_gpio2_value(goodeey_fd,  goodeey_fd_close);
                            humansensor_manager.set_gpio3_value(goodeey_fd,  goodeey_fd_open);
                        }
                    }else if (HardwareType.equals("yilaidun")) {
                        String command = "echo w 0x05 > ./sys/devices/platform/led_con_h/zigbee_reset";
                        YiLaiDun.adbcommand(command);
                    } else if (HardwareType.equals("xingma")) {
                        // xingma sends a fixed hex frame to the DoorCom port at Baud.
                        // try-with-resources closes the port after the single write, so each
                        // colour change opens the port afresh. An IOException is only printed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try (SerialPort serialPort = new SerialPort(new File(DoorCom), Baud, 0)) {
                                    OutputStream outputStream =  serialPort.getOutputStream();
                                    String command = "AA13010255";
                                    outputStream.write(com.bradezo.androidserialport.ByteUtil.hexStringToBytes(command));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (HardwareType.equals("coffice")) { // 1：绿灯 2：红灯
                        // On coffice the light is chosen by the pin left at "0". Both pins go to
                        // "1" first, then pin 1 drops to "0" for green, whereas setRed drops pin
                        // 2.
                        mymanager.writeGpioValue(1,  "1");
                        mymanager.writeGpioValue(2,  "1");
                        mymanager.writeGpioValue(1,  "0");
                    }
                } catch (Throwable throwable) {
                    Log.e(TAG, "setGreen error", throwable);
                }
            }
        }).start();
    }

    /**
     * Mirror of setGreen with the pins swapped. xingshen ends with 138 at "1"; xingshen1 and
     * xingshen1_blue end with pin 1; xingshen3128 ends with pin 2; goodeey opens gpio1. yilaidun
     * writes 0x04, xingma sends its other frame, and coffice leaves pin 2 at "0".
     */
    public void setRed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (HardwareType.equals("xingshen")) {
                        XingShen.writeGpioValue(68,  "0");
                        XingShen.writeGpioValue(69,  "0");
                        XingShen.writeGpioValue(138,  "0");
                        XingShen.writeGpioValue(138,  "1");
                    } else if (HardwareType.equals("xingshen1") || HardwareType.equals("xingshen1_blue")) {
                        mymanager.writeGpioValue(1,  "0");
                        mymanager.writeGpioValue(2,  "0");
                          mymanager.writeGpioValue(3,  "0");
                        mymanager.writeGpioValue(1,  "1");
                    } else if (HardwareType.equals("xingshen3128")) {
                        mymanager.writeGpioValue(1,  "0");
                        mymanager.writeGpioValue(2,  "0");
                        mymanager.writeGpioValue(3,  "0");
                        mymanager.writeGpioValue(2,  "1");
                    } else if (HardwareType.equals("goodeey")) {
                        if(goodeey_fd != -1) {
                            humansensor_manager.set_gpio1_value(goodeey_fd, goodeey_fd_open);
                            humansensor_manager.set_gpio2_value(goodeey_fd, goodeey_fd_close);
                            humansensor_manager.set_gpio3_value(goodeey_fd, goodeey_fd_close);
                        }
                    }else if (HardwareType.equals("yilaidun")) {
                        String command = "echo w 0x04 > ./sys/devices/platform/led_con_h/zigbee_reset";
                        YiLaiDun.adbcommand(command);
                    } else if (HardwareType.equals("xingma")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try (SerialPort serialPort = new SerialPort(new File(DoorCom), Baud, 0)) {
                                    OutputStream outputStream =  serialPort.getOutputStream();
                                    String command = "AA13010155";
                                    outputStream.write(com.bradezo.androidserialport.ByteUtil.hexStringToBytes(command));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (HardwareType.equals("coffice")) {  // 1：绿灯 2：红灯
                        mymanager.writeGpioValue(1,  "1");
                        mymanager.writeGpioValue(2,  "1");
                        mymanager.writeGpioValue(2,  "0");
                    }
                } catch (Throwable throwable) {
                    Log.e(TAG, "setRed error", throwable);
                }
            }
        }).start();
    }


    //jsbridge
     final class JsBridge {
        @JavascriptInterface
        public String getmac() {
            return MacAddress;
        }

        @JavascriptInterface
        public void clearcache() {
            clearCache(webView, mContext);
        }

        /**
         * Persists the registered flag that the handler reads on each timer tick, which turns on
         * the periodic gonext() calls.
         */
        @JavascriptInterface
        public void setreg() {
            saveRegistered(true);
        }

        @JavascriptInterface
        public void hidevirtual() {
            hideVirtualKey(getWindow());
        }

        /**
         * exitapp only finishes this activity, while restartapp kills the whole process and
         * relaunches it through an alarm.
         */
        @JavascriptInterface
        public void exitapp() {
            exitApp();
        }

        @JavascriptInterface
        public void restartapp() {
            restartApp(mContext);
        }

        @JavascriptInterface
        public void setgreen() {
            setGreen();
        }

        @JavascriptInterface
        public void setred() {
            setRed();
        }

        /**
         * No camera is opened; the page only gets a toast.
         */
        @JavascriptInterface
        public void opencamera() {
            Toast.makeText(MainActivity.this, "暂无人脸功能", Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns the inherited hasface string unchanged.
         */
        @JavascriptInterface
        public String hasface() {
            return hasface;
        }

        /**
         * pinType sets the pulse direction on coffice only: "nc" pulses pin 149 low and anything
         * else pulses it high. Other hardware types ignore it.
         */
        @JavascriptInterface
        public void opendoor(String pinType) {
            openDoor(pinType);
        }


        /**
         * 人脸
         */
        @JavascriptInterface
        public void facesync() {
        }

        @JavascriptInterface
        public void facesynctrue() {

        }

        @JavascriptInterface
        public void userdelete(String userid) {
        }

        /**
         * id is sent as the "id" form field together with the uploaded screenshot.
         */
        @JavascriptInterface
        public void getscreen(String id) {

            getScreen(id);
        }

        @JavascriptInterface
        public void duandian() {

            duan_dian();
        }

        @JavascriptInterface
        public void tongdian() {

            tong_dian();
        }

        /**
         * mac and lockData go straight to TTLockClient.controlLock. The outcome appears as a toast
         * and is not returned to the page.
         */
        @JavascriptInterface
        public void opendoorscan(String mac, String lockData) {
            openDoorScan(mContext, mac, lockData);
        }
    }



    /**
     * Opens the door in whatever way the hardware type needs. Pin-based types pulse a line and
     * restore it after opendoor_delay milliseconds, using a fresh Timer on each call; for example,
     * on zsksd0915 pin 147 goes "0" and returns to "1" after the delay. goodeey and coffice are
     * matched by equals before the contains check, so every other type whose name contains
     * "xingshen" takes the serial path.
     */
    private void openDoor(String pinType) {
        // Logs only whether pinType equals "nc". Objects.equals also makes a null pinType count as
        // not "nc".
        Log.e(TAG, "openDoor tpe: "+Objects.equals(pinType, "nc"));
        if (HardwareType.equals("goodeey")) {
            // No pulse is sent when the sensor device failed to open.
            if(goodeey_fd != -1) {
                humansensor_manager.set_gpio4_value(goodeey_fd,  goodeey_fd_open);

                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        humansensor_manager.set_gpio4_value(goodeey_fd,  goodeey_fd_close);
                    }
                };
                timer.schedule(task, opendoor_delay);
            }
        }else if (HardwareType.equals("coffice")) {
            // Example: with "nc", pin 149 is written "0" and set back to "1" after opendoor_delay.
            // With "no" or null it goes to "1" and back to "0".
            if (Objects.equals(pinType, "nc")) {
                GPIOUtils.writeGpioValue(149,  "0");

                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        GPIOUtils.writeGpioValue(149,  "1");
                    }
                };
                timer.schedule(task, opendoor_delay);
            }else {
                GPIOUtils.writeGpioValue(149,  "1");

                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        GPIOUtils.writeGpioValue(149,  "0");
                    }
                };
                timer.schedule(task, opendoor_delay);
            }
        } else if (HardwareType.equals("none")) {
            Log.e(TAG, "openDoor");
        } else if (HardwareType.contains("xingshen")) {
            // Every xingshen variant sends one fixed hex frame to /dev/ttyS9 at Baud on a new
            // thread, and the port is closed after the write. This path has no timed release.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (SerialPort serialPort = new SerialPort(new File("/dev/ttyS9"), Baud, 0)) {
                        OutputStream outputStream =  serialPort.getOutputStream();
                        String command = "fa0101050100000013dd";
                        outputStream.write(com.bradezo.androidserialport.ByteUtil.hexStringToBytes(command));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } else if (HardwareType.equals("zsksd0915")) {

            GPIOUtils.writeGpioValue(147,  "0");

            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    GPIOUtils.writeGpioValue(147,  "1");
                }
            };
            timer.schedule(task, opendoor_delay);

        } else {
            Log.e(TAG, "none openDoor");
        }
    }

    /**
     * Unlocks a Bluetooth lock through the TTLock SDK with the lockData and mac supplied by the
     * page; the first argument 3 is passed to the SDK as is. Both outcomes are reported only as
     * toasts on the given context.
     */
    private void openDoorScan(final Context ctx, String mac, String lockData) {
        Log.e(TAG, "openDoorScan: "+mac+" === "+lockData);
        TTLockClient.getDefault().controlLock(3, lockData, mac,
            new ControlLockCallback() {

                @Override
                public void onControlLockSuccess(ControlLockResult controlLockResult) {
                    Toast.makeText(ctx, "开锁成功！", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFail(LockError error) {
                    Toast.makeText(ctx, "开锁失败：" + error.getDescription(), Toast.LENGTH_LONG).show();
                }
            }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Main onResume");
        // Hides the system navigation keys every time the activity comes back to the foreground,
        // not only on first start.
        hideVirtualKey(getWindow());
    }

    /**
     * Loads about:blank to stop the current page, then drops the reference. With webView null, the
     * handler, dispatchKeyEvent and webviewCard all return early afterwards.
     */
    public void destroyWebView() {
        if (webView != null) {

            webView.clearHistory();

            webView.loadUrl("about:blank");
            webView = null;
        }

    }

    @Override
    protected void onDestroy() {
        // Teardown order: unbind the hardware service, close the card port and cancel the gonext
        // timer so no more ticks arrive. Then release the WebView and stop the Bluetooth service
        // started in onCreate.
        super.onDestroy();
        if (mymanager != null) {
            mymanager.unBindAIDLService(mContext);
        }
        if (serialHelper != null) {
            serialHelper.close();
        }
        // timer is always created in onCreate, so unlike mymanager and serialHelper it needs no
        // null check here.
        timer.cancel();
        destroyWebView();
        TTLockClient.getDefault().stopBTService();
    }

    //重启当前App
    public void restartApp(Context context) {
        // Relaunches the app. The launch intent, tagged with extra REBOOT=reboot, is scheduled as
        // a PendingIntent 5 s ahead on the wall clock. The process then kills itself so that the
        // alarm starts a fresh one.
        Toast.makeText(context, "App即将重新启动", Toast.LENGTH_SHORT).show();
        PackageManager packageManager = getBaseContext().getPackageManager();

        Intent launchIntent = packageManager
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        launchIntent.putExtra("REBOOT", "reboot");

        // FLAG_CANCEL_CURRENT replaces any earlier pending restart with request code 0, so
        // repeated calls leave only one alarm. Newer Android versions require FLAG_IMMUTABLE or
        // FLAG_MUTABLE to be given.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                launchIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5 * 1000,  intent);

        // Nothing after killProcess runs, which is why the alarm has to be set before this line.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //退出程序
    public void exitApp() {
        finish();
    }


    /**
     * Handles key input from a reader that types like a keyboard. Each key-down appends the key
     * name, minus its KEYCODE_ prefix, to nfc_content, and ENTER sends the collected text to
     * bridgenfcjudge. Key-up returns false and every key-down returns true, so key-downs are
     * consumed here and never reach default dispatch. Example: keys 1, 2, A, ENTER send "12A".
     */
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }else {
            String keycode = KeyEvent.keyCodeToString(ev.getKeyCode());
            if (keycode.startsWith("KEYCODE_")) {
                keycode = keycode.replaceAll("KEYCODE_", "");
            }
            if (keycode.equals("ENTER")) {
                Log.e(TAG, "dispatchKeyEvent: "+nfc_content );
                // With no WebView, the ENTER is consumed and nfc_content is kept, so its text
                // becomes part of the next read.
                if( webView==null )return  true;
                webView.evaluateJavascript("javascript:bridgenfcjudge('" + nfc_content + "');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.e(TAG, "ValueCallback: " + s);
                    }
                });

                // The buffer is cleared 200 ms later on a timer thread rather than at once. Keys
                // arriving within that window are appended and then wiped by the clear.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        nfc_content = "";
                    }
                };
                (new Timer()).schedule(timerTask, 200);
            }else {
                nfc_content += keycode;
            }
            return true;
        }
    }


    /**
     * Makes the same JavaScript call as the ENTER branch of dispatchKeyEvent, here for the serial
     * card reader. The string is placed between single quotes inside the script text.
     */
    public  void  webviewCard(String searchString) {
        if(webView==null )return ;
        webView.evaluateJavascript("javascript:bridgenfcjudge('" + searchString + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.e(TAG, "dispatchKeyEvent ValueCallback: " + s);
            }
        });
    }

    /**
     * Saves a screenshot as shot.png at the root of external storage, then uploads it on a new
     * thread because OkHttp's execute() blocks. The listed hardware types capture the whole screen
     * through mymanager.takeScreenshot; every other type draws only the WebView. The upload runs
     * only if the capture reports success and the file exists.
     */
    public void getScreen(final String deviceUuid) {
        final String picdir = Environment.getExternalStorageDirectory().getPath() + File.separator;
        final String filename = "shot.png";
        final String completePath = picdir + filename;
        if (HardwareType.equals("xingshen1") || HardwareType.equals("xingshen1_blue") || HardwareType.equals("xingshen1close") || HardwareType.equals("xingshen") || HardwareType.equals("coffice")) {
            if (mymanager.takeScreenshot(completePath)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(completePath);
                        if (file.exists()) uploadScreenShot(deviceUuid, file, filename);
                    }
                }).start();
            }
        } else {
            if (screenshotWebView(picdir, filename)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(completePath);
                        if (file.exists()) uploadScreenShot(deviceUuid, file, filename);
                    }
                }).start();
            }
        }
    }

    /**
     * Renders the WebView at its current size into an ARGB_8888 bitmap and writes it as PNG to
     * filePath + picName, creating the directory and file when they are missing. An existing file
     * is overwritten. Any exception while writing returns false, which getScreen treats as no
     * screenshot.
     */
    public boolean screenshotWebView(String filePath, String picName) {
        int width = webView.getWidth();
        int height = webView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);
        webView.destroyDrawingCache();
        try {
            File dirs = new File(filePath);
            File file = new File(filePath + picName);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "screenshotWebView: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the file as multipart form field "file" with the device id in field "id", POSTed to
     * BackendBase + /hardware/upload/screen_shot with MacAddress as the Authorization header. Any
     * response that arrives is logged as success, whatever its status code; only an IOException is
     * reported as a failure.
     */
    public void uploadScreenShot(String deviceUuid, File shotFile, String filename) {
        try {
            MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", filename, RequestBody.create(MediaType.parse("image/*"), shotFile)).addFormDataPart("id", deviceUuid);
            Request request = new Request.Builder().header("Authorization", MacAddress).
                    url(BackendBase + "/hardware/upload/screen_shot").
                    post(requestBody.build()).
                    build();
            // A new client is built for each upload, using the same OkHttpTimeout for connecting,
            // reading and writing.
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(OkHttpTimeout, OkHttpTimeoutUnit)
                    .readTimeout(OkHttpTimeout, OkHttpTimeoutUnit)
                    .writeTimeout(OkHttpTimeout, OkHttpTimeoutUnit)
                    .build();
            Response response = mOkHttpClient.newCall(request).execute();
            String responseBody = response.body().string();
            Log.e(TAG, "screen_shot upload success **************** " + responseBody);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "uploadScreenShot: 上传失败 **************** " + e.getMessage());
            return;
        }

    }

    public void duan_dian() {
    }
    public void tong_dian() {
    }
}
