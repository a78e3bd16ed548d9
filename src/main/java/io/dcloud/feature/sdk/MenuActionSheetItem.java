package io.dcloud.feature.sdk;

/** An item of a mini program's menu: what it shows and the id its click reports. */
public class MenuActionSheetItem {
	public final String title;
	public final String id;

	public MenuActionSheetItem(String title, String id) {
		this.title = title;
		this.id = id;
	}
}
