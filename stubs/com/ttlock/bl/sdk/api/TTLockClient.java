package com.ttlock.bl.sdk.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.LockError;

/**
 * Stand-in for the Bluetooth lock SDK (not served): no lock is reached. controlLock fails when
 * Bluetooth is off or the mac or lockData is empty, and succeeds otherwise.
 */
public class TTLockClient {
    private static final TTLockClient instance = new TTLockClient();
    private Context context;

    public static TTLockClient getDefault() {
        return instance;
    }

    public void prepareBTService(Context context) {
        this.context = context;
    }

    public void stopBTService() {
        context = null;
    }

    public boolean isBLEEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Only the listed checks decide the outcome here, and no Bluetooth connection to a lock is
     * made, unlike the SDK, which talks to the lock.
     */
    public void controlLock(int controlAction, String lockData, String lockMac, ControlLockCallback callback) {
        if (context == null || !isBLEEnabled(context)) {
            callback.onFail(new LockError("Bluetooth is off"));
        } else if (TextUtils.isEmpty(lockMac) || TextUtils.isEmpty(lockData)) {
            callback.onFail(new LockError("no lock mac or lock data"));
        } else {
            callback.onControlLockSuccess(new ControlLockResult());
        }
    }
}
