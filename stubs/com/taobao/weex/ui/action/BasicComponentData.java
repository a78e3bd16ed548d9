/*
 * Stand-in for the Weex engine's description of a component: its ref, type and attributes.
 */
package com.taobao.weex.ui.action;

import java.util.HashMap;
import java.util.Map;

public class BasicComponentData {
	public final String ref;
	public final String type;
	public final Map<String, Object> attrs = new HashMap<String, Object>();

	public BasicComponentData(String ref, String type) {
		this.ref = ref;
		this.type = type;
	}
}
