package io.dcloud.feature.sdk.multi;

import io.dcloud.feature.unimp.DCUniMPService;

/** The service of the mini-program screen DCUniMPActivity0. */
public class DCUniMPService0 extends DCUniMPService {
}
