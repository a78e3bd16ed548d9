/*
 * Receives a mini program's menu click: its app id and the item's id.
 */
package io.dcloud.feature.sdk.Interface;

public interface IMenuButtonClickCallBack {
	void onClick(String appId, String id);
}
