/*
 * Activity that binds DCUniMPService0 and forwards each server callback, then starts the host
 * service when the process named by DCUniMPService.sProcessName is not reported running.
 */
package io.dcloud.feature.sdk.multi;

import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.unimp.DCUniMPService;

public class DCUniMPActivity0 extends DCUniMPActivity {

    @Override
    protected void bindMiniAppService() {
        // BIND_AUTO_CREATE makes Android create DCUniMPService0 if it is not already running;
        // mServiceConnection comes from the parent class.
        bindService(new Intent(getContext(), DCUniMPService0.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void uniMPServerCallBack(String type, Bundle data) {
        // Callbacks are dropped while the inherited server reference is still null.
        if (mServer != null) {
            try {
                mServer.callBack(type, data);
                if (!RuningAcitvityUtil.isRunningProcess(getContext(), DCUniMPService.sProcessName)) {
                    DCUniMPService.startHostService(getContext(), DCUniMPService.sHostServiceName);
                    mServer.callBack("bindHostService", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
