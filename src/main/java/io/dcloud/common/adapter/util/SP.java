package io.dcloud.common.adapter.util;

/**
 * The runtime's short name for the stored bundles of PlatformUtil.
 */
public class SP extends PlatformUtil {
}
