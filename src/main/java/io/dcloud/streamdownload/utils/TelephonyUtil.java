package io.dcloud.streamdownload.utils;

/**
 * The download service's name for the runtime's TelephonyUtil.
 */
public class TelephonyUtil extends io.dcloud.common.util.TelephonyUtil {
}
