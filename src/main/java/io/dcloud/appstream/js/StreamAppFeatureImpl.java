/*
 * Exposes stream-app operations to script callers. open builds an explicit Intent from the first
 * JSON argument and starts one of two activities in this app's package. Each freetraffic method
 * loads the feature's modules and forwards the call to the first one, cast to BaseTrafficFree;
 * bind and info also store that module in the TrafficHolder singleton. onStart records this
 * instance in a static field, so the static getMgr can hand out the feature manager, and asks the
 * first module to check its traffic-free interface. When loadModules yields null or an empty list,
 * the forwarding methods do nothing and freetrafficIsValid reports true.
 */
package io.dcloud.appstream.js;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 流应用插件。 用来管理整个流应用的功能
 */
public class StreamAppFeatureImpl extends StandardFeature
{

	/**
	 * 启动一个流应用应用
	 */
	public void open(IWebview pWebviewImp,JSONArray array)
	{
		// Precondition: the first argument is a JSON object; keys it lacks read as empty strings
		// through optString.
		JSONObject jsonOption = array.optJSONObject(0);
		String strAppid = jsonOption.optString("appid");
		String strName = jsonOption.optString("title");
		String strIcon = jsonOption.optString("icon");
		// 处理相对路径
		strIcon = pWebviewImp.obtainApp().convert2AbsFullPath(pWebviewImp.obtainFullUrl(), strIcon);
		String strExtras = jsonOption.optString("extra");
		Intent intent = new Intent();
		String packgerName = pWebviewImp.getContext().getPackageName();
		// The BaseInfo check on the context picks the target: the list activity when it is true,
		// the main activity otherwise.
		if (BaseInfo.isForQihooHelper(pWebviewImp.getContext()))
		{
			intent.setClassName(packgerName, "io.dcloud.appstream.StreamAppListActivity");
		} else
		{
			intent.setClassName(packgerName, "io.dcloud.appstream.StreamAppMainActivity");
		}
		// appid is always put, even when empty, while icon, name and extras are put only when
		// non-empty, so the receiving activity sees absent keys rather than empty strings.
		intent.putExtra("appid", strAppid);
		if (!TextUtils.isEmpty(strIcon))
		{
			intent.putExtra("app_icon", strIcon);
		}
		if (!TextUtils.isEmpty(strName))
		{
			intent.putExtra("name", strName);
		}
		if (!TextUtils.isEmpty(strExtras))
		{
			intent.putExtra("extras", strExtras);
		}
		// Tags the launch source under the "Launcher" key.
		intent.putExtra("Launcher", "stream.open");
		array.optString(1);
		// 注册应用打开的消息监听，收到后即注销
		FeatureMessageDispatcher.registerListener(new FeatureMessageDispatcher.StrongMessageListener("app_open")
			{

				@Override
				public void onReceiver(Object pArgs)
				{
					FeatureMessageDispatcher.unregisterListener(this);
				}
			});
		pWebviewImp.getContext().startActivity(intent);

	}

	/**
	 * 申请
	 */
	public void freetrafficRequest(IWebview pWebviewImp,JSONArray array)
	{
		// Only the first loaded module is used, and it must be a BaseTrafficFree or the cast
		// throws ClassCastException.
		ArrayList<BaseFeature.BaseModule> baseModules = loadModules();
		if (baseModules != null && baseModules.size()>0) {
			BaseTrafficFree baseTrafficFree = (BaseTrafficFree) baseModules.get(0);
			baseTrafficFree.freetrafficRequest(pWebviewImp,array);
		}

	}

	/**
	 * 绑定
	 */
	public void freetrafficBind(IWebview pWebviewImp,JSONArray array)
	{
		ArrayList<BaseFeature.BaseModule> baseModules = loadModules();
		if (baseModules != null && baseModules.size()>0) {
			BaseTrafficFree baseTrafficFree = (BaseTrafficFree) baseModules.get(0);
			baseTrafficFree.freetrafficBind(pWebviewImp,array);
			// After binding, the module is kept in the TrafficHolder singleton so it can later be
			// fetched there without reloading modules.
			TrafficHolder.getInstance().setBaseTrafficFree(baseTrafficFree);
		}
	}

	/**
	 * 解除绑定
	 */
	public void freetrafficRelease(IWebview pWebviewImp,JSONArray array)
	{
		ArrayList<BaseFeature.BaseModule> baseModules = loadModules();
		if (baseModules != null && baseModules.size()>0) {
			BaseTrafficFree baseTrafficFree = (BaseTrafficFree) baseModules.get(0);
			baseTrafficFree.freetrafficRelease(pWebviewImp,array);
		}

	}

	/**
	 * 获取绑定后的信息
	 */
	public void freetrafficInfo(IWebview pWebviewImp,JSONArray array)
	{
		ArrayList<BaseFeature.BaseModule> baseModules = loadModules();
		if (baseModules != null && baseModules.size()>0) {
			BaseTrafficFree baseTrafficFree = (BaseTrafficFree) baseModules.get(0);
			baseTrafficFree.freetrafficInfo(pWebviewImp,array);
			// Like bind, an info request also records the module in TrafficHolder.
			TrafficHolder.getInstance().setBaseTrafficFree(baseTrafficFree);
		}

	}
	
	/**
	 * 判断是否有效
	 */
	public boolean freetrafficIsValid(IWebview pWebviewImp,JSONArray array)
	{
		ArrayList<BaseFeature.BaseModule> baseModules = loadModules();
		if (baseModules != null && baseModules.size()>0) {
			BaseTrafficFree baseTrafficFree = (BaseTrafficFree) baseModules.get(0);
			return	baseTrafficFree.freetrafficIsValid(pWebviewImp,array);
		}
		// With no module loaded the check defaults to valid.
		return true;
	}
	
	/*
	 * 激活此sdk
	 */
	public void activate(IWebview pWebview,JSONArray array){
		// Reports activation with the app id and version name; the webview's activity must
		// implement IActivityHandler or the cast fails.
		TestUtil.PointTime.commitActivate((IActivityHandler)pWebview.getActivity(), pWebview.obtainApp().obtainAppId(), pWebview.obtainApp().obtainAppVersionName());
	}
	
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs)
	{
		super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
		// 触发检查是否需要替换
		setsInstance(this);
		ArrayList<BaseFeature.BaseModule> baseModules = loadModules();
		if (baseModules != null && baseModules.size()>0) {
			BaseTrafficFree baseTrafficFree = (BaseTrafficFree) baseModules.get(0);
			// With no modules loaded, no interface check happens.
			baseTrafficFree.checkTrafficFreeInterface();
		}
	}
	
	/**
	 * Holds the most recently started instance; each onStart overwrites it.
	 */
	private static StreamAppFeatureImpl sInstance;

	private static StreamAppFeatureImpl getsInstance()
	{
		return sInstance;
	}

	private static void setsInstance(StreamAppFeatureImpl pInstance)
	{
		sInstance = pInstance;
	}

	/**
	 * 获取功能管理器
	 */
	public static AbsMgr getMgr()
	{
		// Null before any onStart, otherwise the manager field of the last started instance.
		return getsInstance() != null ? getsInstance().mFeatureMgr : null;
	}
}
