/*
 * Offers an action sheet of share targets and sends an app recommendation to the one picked. At
 * construction, initShareData probes each target's API manager class by reflection and builds two
 * parallel structures in the same order: mShareList of ShareType values and mShareArrayJson of
 * menu titles. A menu pick maps back into mShareList and goes to the private sendShare. That
 * method either hands a JSON message to the target's send method by reflection, or, for MORE,
 * opens the system share chooser through shareMsg.
 */
package io.dcloud.appstream.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Streamapp_Share {

	public static enum ShareType {
		QQTYPE,
		WEIXIN,
		WEIXIN_QUAN,
		MORE,
		SINA
	}
	private ArrayList<ShareType> mShareList;
	private JSONArray mShareArrayJson;
	private StreamAppManager mAppManager;
	
	private String TYPE_QQ_STRING = "io.dcloud.share.qq.QQApiManager";
	private String TYPE_SINA_STRING = "io.dcloud.share.sina.SinaWeiboApiManager";
	private String TYPE_WEIXIN_STRING = "io.dcloud.share.mm.WeiXinApiManager";
	
	public Streamapp_Share(StreamAppManager appManager) {
		initShareData();
		mAppManager = appManager;
	}
	
	private void sendShare(ShareType type,Activity context,String appid,String appName,int flag) {
        String msg = getShareMsg(context,appid,appName,flag);
        String className = "";
	    switch (type) {  
	        case QQTYPE:
	        	className = TYPE_QQ_STRING;
	        	shareToType(context,msg,className);
	            break;  
	        case WEIXIN_QUAN:
	        case WEIXIN:
	        	className = TYPE_WEIXIN_STRING;
	        	shareToType(context,msg,className);
				break;
	        case SINA:  
	        	className = TYPE_SINA_STRING;
	        	shareToType(context,msg,className);
				break;
			default:
				JSONObject js = getShareMsgJson(context,appid,appName,flag);
				shareMsg(context,js.optString("title"), js.optString("content")+js.optString("href"), js.optString("thumbs"));
				break;
	    } 
	}
	
	/**
	 * mShareList always ends with MORE, so after construction the count is at least one and the
	 * sheet is shown.
	 */
	public void sendShare(final Activity context,final String appid,final String appName) {
		int shareCount = mShareList.size();
		if (shareCount != 0) {
			context.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);
			ActionSheet menuView = new ActionSheet(context, android.R.style.Theme_Light_NoTitleBar);
			if (menuView != null) {
				menuView.setCancelButtonTitle("取消");
				menuView.setActionTitle("分享");
				menuView.addItems(mShareArrayJson);
				menuView.setItemClickListener(new ActionSheet.MenuItemClickListener() {
					@Override
					public void onItemClick(int itemPosition) {
	                      // Positions above zero map to mShareList index minus one, which relies
	                      // on the menu JSON and the list being built in the same order. With all
	                      // three classes present the list is SINA, WEIXIN_QUAN, WEIXIN, QQTYPE,
	                      // MORE; position 2 gives index 1, WEIXIN_QUAN, sent with flag 0.
	                      if (itemPosition > 0) {
	                          ShareType type = mShareList.get(itemPosition-1);
	                          Streamapp_Share.this.sendShare(type,context,appid,appName,type==ShareType.WEIXIN_QUAN?0:1);
	                      }
						
					}
				});
				menuView.setCancelableOnTouchMenuOutside(true);
				menuView.showMenu();
			}
		}
	}
	
	public ArrayList<ShareType> getShareList() {
		return mShareList;
	}
	
	/**
	 * 初始化分享数据
	 */
	private void initShareData() {
		// Adds each target only when its class loads, and puts its title into the JSON in the same
		// step, keeping the two in step. WEIXIN_QUAN goes before WEIXIN to match the order of the
		// two titles.
		if(mShareList == null)  mShareList = new ArrayList<ShareType>();
		if(mShareArrayJson == null) mShareArrayJson = new JSONArray();
		// Only the list is cleared here; the JSON array keeps whatever it already holds.
		mShareList.clear();
		if(checkClass(TYPE_SINA_STRING)) {//sina
			mShareList.add(ShareType.SINA);
			JSONObject value = new JSONObject();
            try {
                value.put("title", "新浪");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
			mShareArrayJson.put(value);
		}
		
		if(checkClass(TYPE_WEIXIN_STRING)) {//weixin
			mShareList.add(ShareType.WEIXIN_QUAN);
			mShareList.add(ShareType.WEIXIN);
			JSONObject value = new JSONObject();
			JSONObject valueHaoyou = new JSONObject();
            try {
                value.put("title", "微信朋友圈");
                valueHaoyou.put("title", "微信好友");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
			mShareArrayJson.put(value);
			mShareArrayJson.put(valueHaoyou);
		}
		
		if(checkClass(TYPE_QQ_STRING)) {//qq
			mShareList.add(ShareType.QQTYPE);
			JSONObject value = new JSONObject();
            try {
                value.put("title", "QQ");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
			mShareArrayJson.put(value);
		}
		// MORE is added last and unconditionally, so the system chooser is always offered.
		JSONObject value = new JSONObject();
        try {
            value.put("title", "更多分享");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
		mShareArrayJson.put(value);
		mShareList.add(ShareType.MORE);
	}
	
	/**
	 * Any Exception from loading, such as a missing class, yields false after printing the stack
	 * trace.
	 */
	private boolean checkClass(String className) {
		boolean src = false;
		try {
			Class.forName(className);
			src = true;
		} catch(Exception e) {
			src = false;
			e.printStackTrace();
		}
		return src;
	}
	
	/**
	 * Requires a no-argument constructor and a public send(Activity, String) method. Any
	 * reflective failure is printed and swallowed, so nothing reaches the user.
	 */
	private void shareToType(Activity context,String msg,String className){
		try {
			Class<?> apiManagerClass = Class.forName(className);
			Object share = (Object) apiManagerClass.newInstance();
			Class<?> cls = share.getClass();
			Method send = cls.getMethod("send", new Class[] {Activity.class,String.class});
			send.invoke(share, new Object[]{context,msg});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same fields as getShareMsgJson, but returns them as a string for the reflective
	 * send call.
	 */
	private String getShareMsg(Activity act,String appid,String appName,int flag) {
		JSONObject object = new JSONObject();
		try {
			object.put("title","推荐 - "+appName);
			object.put("flag", flag);
			object.put("content", appName+"是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。");
			object.put("href", "http://share.example/s/"+appid+"?__f=d1&__streamapp");
			object.put("thumbs", StorageUtils.getAppIconPath(act, appid));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return object.toString();
	}
	
	private JSONObject getShareMsgJson(Activity act,String appid,String appName,int flag) {
		JSONObject object = new JSONObject();
		try {
			object.put("title","推荐 - "+appName);
			object.put("flag", flag);
			object.put("content", appName+"是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。");
			object.put("href", "http://share.example/s/"+appid+"?__f=d1&__streamapp");
			object.put("thumbs", StorageUtils.getAppIconPath(act, appid));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return object;
	}
	
	public  void shareMsg(Activity activity,String msgTitle, String msgText,String imgPath) 
	{
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    // Falls back to a text/plain share unless imgPath names an existing regular file. In that
	    // case the type becomes image/jpg and the file is attached as EXTRA_STREAM.
	    File f = new File(imgPath);
	    if (f != null && f.exists() && f.isFile()) 
	    {
	        intent.setType("image/jpg");
	        Uri u = Uri.fromFile(f);
	        intent.putExtra(Intent.EXTRA_STREAM, u);
	    }
	    intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
	    intent.putExtra(Intent.EXTRA_TEXT, msgText);
	    // The chooser is titled with msgTitle, and the body passed in is content followed directly
	    // by href.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    activity.startActivity(Intent.createChooser(intent, msgTitle));
	}
}
