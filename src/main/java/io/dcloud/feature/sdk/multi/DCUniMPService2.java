package io.dcloud.feature.sdk.multi;

import io.dcloud.feature.unimp.DCUniMPService;

/** The service of the mini-program screen DCUniMPActivity2. */
public class DCUniMPService2 extends DCUniMPService {
}
