/*
 * Activity bound to DCUniMPService2 that forwards server callbacks and, when the process check
 * fails, starts the host service and notifies the server.
 */
package io.dcloud.feature.sdk.multi;

import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.unimp.DCUniMPService;

public class DCUniMPActivity2 extends DCUniMPActivity {

    @Override
    protected void bindMiniAppService() {
        bindService(new Intent(getContext(), DCUniMPService2.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void uniMPServerCallBack(String type, Bundle data) {
        if (mServer != null) {
            try {
                mServer.callBack(type, data);
                if (!RuningAcitvityUtil.isRunningProcess(getContext(), DCUniMPService.sProcessName)) {
                    DCUniMPService.startHostService(getContext(), DCUniMPService.sHostServiceName);
                    // This message is sent only after startHostService has been called, so the
                    // server hears of the host service after the start request.
                    mServer.callBack("bindHostService", null);
                }
            } catch (Exception e) {
                // Any exception is printed and swallowed, so the activity keeps running.
                e.printStackTrace();
            }
        }
    }

}
