/*
 * Activity tied to DCUniMPService1 that binds through the inherited mServiceConnection and relays
 * each callback type and Bundle to the connected server.
 */
package io.dcloud.feature.sdk.multi;

import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.unimp.DCUniMPService;

public class DCUniMPActivity1 extends DCUniMPActivity {

    @Override
    protected void bindMiniAppService() {
        bindService(new Intent(getContext(), DCUniMPService1.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void uniMPServerCallBack(String type, Bundle data) {
        if (mServer != null) {
            try {
                mServer.callBack(type, data);
                // After forwarding, a failed process check starts the host service and sends the
                // server an extra bindHostService message with no data.
                if (!RuningAcitvityUtil.isRunningProcess(getContext(), DCUniMPService.sProcessName)) {
                    DCUniMPService.startHostService(getContext(), DCUniMPService.sHostServiceName);
                    mServer.callBack("bindHostService", null);
                }
            } catch (Exception e) {
                // Exceptions from the remote call or the restart are printed and swallowed.
                e.printStackTrace();
            }
        }
    }

}
