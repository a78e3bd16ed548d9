package io.dcloud.feature.sdk.multi;

import io.dcloud.feature.unimp.DCUniMPService;

/** The service of the mini-program screen DCUniMPActivity3. */
public class DCUniMPService3 extends DCUniMPService {
}
