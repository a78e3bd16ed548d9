/*
 * Activity paired with DCUniMPService3 that relays each callback to the bound server and starts
 * the host service when the named process is not reported running.
 */
package io.dcloud.feature.sdk.multi;

import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.unimp.DCUniMPService;

public class DCUniMPActivity3 extends DCUniMPActivity {

    @Override
    protected void bindMiniAppService() {
        // Only the service class differs between these activity classes; the connection object
        // comes from the shared parent.
        bindService(new Intent(getContext(), DCUniMPService3.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void uniMPServerCallBack(String type, Bundle data) {
        // With no server bound yet, the callback is skipped without error.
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
