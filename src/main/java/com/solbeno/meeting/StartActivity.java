/*
 * Launch screen that brings the local dist up to date before opening MainActivity. onCreate shows
 * a checking message and runs InitLocalDist, then DistCheckUpdate, on a worker thread. It then
 * sends message 1 to a main-thread Handler, which shows the done message and calls goMain.
 * goMainBlocking does the same steps but waits for the worker with join before starting
 * MainActivity.
 */
package com.solbeno.meeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

public class StartActivity extends BaseActivity {
    private Context mContext;
    private TextView tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        mContext = this;
        tips = findViewById(R.id.start_tips);
        tips.setText("检测更新中...");
        // Created on the main thread, so handleMessage runs there and may update tips; the worker
        // only posts the message.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    tips.setText("检测完毕");
                    goMain();
                }
                return true;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // InitLocalDist goes first so that a stored archive name exists for
                // DistCheckUpdate to take its version from.
                InitLocalDist(mContext);
                DistCheckUpdate(mContext);
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    public void goMain() {
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
        // finish removes this screen, so Back from MainActivity does not return to it.
        finish();
    }

    /**
     * 阻塞等待检测更新完成后进入主界面
     */
    public void goMainBlocking() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InitLocalDist(mContext);
                DistCheckUpdate(mContext);
                //启动后更新下tips信息
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tips.setText("检测完毕");
                    }
                });
            }
        });
        thread.start();
        try {
            // join blocks the caller until both dist steps end; called from the main thread, the
            // tips text posted by the worker is applied only after this method returns.
            thread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "检测更新完毕");
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
        finish();

    }
}
