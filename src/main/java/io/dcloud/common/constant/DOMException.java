/*
 * Holds a fixed Chinese message for a missing configuration parameter.
 */
package io.dcloud.common.constant;

public class DOMException {
	public static final String MSG_BUSINESS_PARAMETER_HAS_NOT = "业务参数配置缺失";
}
