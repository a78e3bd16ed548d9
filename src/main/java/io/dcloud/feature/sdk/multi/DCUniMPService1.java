package io.dcloud.feature.sdk.multi;

import io.dcloud.feature.unimp.DCUniMPService;

/** The service of the mini-program screen DCUniMPActivity1. */
public class DCUniMPService1 extends DCUniMPService {
}
