/*
 * Dispatches named calls from a script bridge to UniMPManager. The calls open, show, hide, close
 * and install mini-programs, read their versions, set default menu items and send events to them,
 * and events the mini-programs emit are relayed to registered listeners. Each method name takes
 * its arguments as a positional Object array and reports its outcome through an ICallBack, not
 * through the return value. Mini-programs opened here are tracked in runningMPs by appid so that
 * later event sends can find them. The manager field is assigned only in registerEventCallback, so
 * onUniMPInit has to come before the other calls.
 */
package io.dcloud.feature.unimp;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.feature.sdk.Interface.IMenuButtonClickCallBack;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.MenuActionSheetItem;
import io.dcloud.feature.weex.EnumStateCode;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniMPBridgeModule {
    Context context;
    /**
     * Assigned only by registerEventCallback; every method name except onUniMPInit dereferences
     * it.
     */
    UniMPManager uniMPManager;
    /**
     * Keyed by the appid given to openUniMP. The soft references let an instance be reclaimed, and
     * after that sendUniMPEvent reports the mini-program as not running.
     */
    ConcurrentHashMap<String , SoftReference<IUniMP> >runningMPs = new ConcurrentHashMap<String, SoftReference<IUniMP>>();




    public UniMPBridgeModule(Context con){
        context=con;
    }
    /**
     * Guards registerEventCallback so that the manager callback is installed once per module
     * instance.
     */
    private boolean eventRegistered = false;
    /**
     * Keyed by event name, but the relay sends every event the manager delivers to every valid
     * listener, whatever the event's name.
     */
    HashMap<String, UniMPEventListener> eventListeners = new HashMap<>();
    /**
     * Empties both tables without closing any mini-program. eventRegistered stays true, so the
     * manager callback remains installed and later events find no listener.
     */
    public void clear(){
        if(eventListeners!=null){
            eventListeners.clear();
        }
        if(runningMPs!=null){

            runningMPs.clear();
        }
    }

    /**
     * On first use, initializes the manager with this module's context, then installs one
     * manager-wide callback that fans incoming events out to the listeners.
     */
    public void registerEventCallback(){
        if(eventRegistered) return;
        uniMPManager = UniMPManager.getInstance();
        if(!uniMPManager.isInitialized()){
            uniMPManager.initialize(context);
        }
        uniMPManager.setOnUniMPEventCallBack(new IOnUniMPEventCallBack() {
            @Override
            public void onUniMPEventReceive(String fromAppKey, String event, Object data,
                    DCUniMPJSCallback callBack) {
                // The sender is acknowledged with success as soon as any listener exists, before
                // delivery and whatever its result; with no listeners the sender gets the
                // no-listener failure.
                if (eventListeners != null && eventListeners.size() > 0) {
                    if(callBack!=null){
                        callBack.invoke(EnumStateCode.obtainMap(EnumStateCode.SUCCESS_NO_BODY));
                    }
                    for (Map.Entry<String, UniMPEventListener> entry : eventListeners.entrySet()) {
                        UniMPEventListener listenerInfo = entry.getValue();
                        // A listener whose isValid returns false is skipped but stays in the map.
                        if (listenerInfo.isValid()) {
                            // Each valid listener gets its own map holding fromAppid, event and
                            // data.
                            Map<String,Object> result = new HashMap<String, Object>();
                            result.put("fromAppid",fromAppKey);
                            result.put("event",event);
                            result.put("data",data);
                            entry.getValue().send(result);
                        }
                    }
                } else {
                    if(callBack!=null)
                        callBack.invoke(EnumStateCode.obtainMap(EnumStateCode.FAIL_BY_NO_MESSAGE_LISTENER_RECEIVED));
                }
            }
        });
        eventRegistered = true;
    }

    /**
     * result is never assigned, so every call returns null, and an unknown method name does
     * nothing.
     */
    public Object handleMethod(String methodName, Object param) {
        Object result = null;
        switch (methodName) {
            case "onUniMPInit": {
                registerEventCallback();
                break;
            }
            case "onUniMPEventReceive": {
                Object[] options = (Object[]) param;
                String appId = (String) options[0];
                String appKey = (String) options[1];
                String eventName = (String) options[2];
                // Only the first registration for an event name is kept; later ones with a
                // different appId or appKey are ignored.
                if (!eventListeners.containsKey(eventName)) {
                    eventListeners.put(eventName, new UniMPEventListener(appId,appKey,eventName));
                }
                break;
            }
            case "setDefaultMenuItems": {
                Object[] options = (Object[]) param;
                String jsonParams = (String) options[0];
                ICallBack callBack = (ICallBack) options[1];
                try {
                    JSONObject params = new JSONObject(jsonParams);
                    // Without a callback the JSON is still parsed, but no menu items are set.
                    if(callBack==null){
                        // nothing to report the result to
                        break;
                    }
                    List<MenuActionSheetItem> items = new ArrayList<>();
                    JSONArray itemsArray= params.optJSONArray("items");
                    // If items is absent, optJSONArray returns null and the length call throws;
                    // the catch below then reports an unknown error.
                    int itemCount = itemsArray.length();
                    for(int i=0;i<itemCount;i++){
                        JSONObject object = itemsArray.getJSONObject(i);
                        String name = object.optString("title");
                        String id = object.optString("id");
                        // An entry without a title or id is dropped without notice, so three
                        // entries where one has an empty id give two menu items.
                        if(TextUtils.isEmpty(name)||TextUtils.isEmpty(id)) continue;
                        items.add(new MenuActionSheetItem(name,id));
                    }
                    uniMPManager.setDefaultMenuItems(items, new IMenuButtonClickCallBack() {
                        @Override
                        public void onClick(String appId, String id) {
                            JSONObject cbData = new JSONObject();
                            try{
                                cbData.put("appId",appId);
                                cbData.put("id",id);
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                            // Fires on every menu tap for as long as the registration lasts, not
                            // just once.
                            callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),cbData);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    if(callBack!=null){
                        callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                    }
                }
                break;
            }
            case "sendUniMPEvent":
                try {
                    // Expects [scope, eventName, data, callback]; scope is the appid key used in
                    // runningMPs.
                    Object[] options = (Object[]) param;
                    String scope = (String) options[0];
                    String eventName = (String) options[1];
                    Object data = options[2];
                    ICallBack callBack = (ICallBack) options[3];
                    if(runningMPs.containsKey(scope)){
                        SoftReference<IUniMP> ref = runningMPs.get(scope);
                        // A cleared soft reference is handled the same way as an appid that was
                        // never opened.
                        if(ref!=null&&ref.get()!=null){
                            IUniMP mp = ref.get();
                            String errMsg="";
                            boolean ret = false;
                            try {
                                // A false return and a thrown exception both report an unknown
                                // error. Only the exception fills errMsg, so a plain false sends
                                // an empty message.
                                ret = mp.sendUniMPEvent(eventName, data);
                            }catch (Exception e){
                                e.printStackTrace();
                                errMsg = e.getMessage();
                            }
                            if(ret){
                                callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),EnumStateCode.SUCCESS_NO_BODY.getDesc());
                            }else{
                                callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),errMsg);
                            }
                        }else{
                            callBack.onCallBack(EnumStateCode.FAIL_BY_MP_IS_NOT_RUNNING.getCode(),EnumStateCode.FAIL_BY_MP_IS_NOT_RUNNING.getDesc());
                        }
                    }else{
                        callBack.onCallBack(EnumStateCode.FAIL_BY_MP_IS_NOT_RUNNING.getCode(),EnumStateCode.FAIL_BY_MP_IS_NOT_RUNNING.getDesc());
                    }
                }catch (Exception e){
                    // A null callback or a malformed argument array ends up here and is only
                    // logged, so the caller gets no reply.
                    e.printStackTrace();
                }
                break;
            case "closeUniMP": {
                Object[] options = (Object[]) param;
                String appId = (String) options[0];
                ICallBack callBack = (ICallBack) options[1];
                // With a null callback there is nowhere to report, so the call stops without a
                // reply; if only appId is null, it reports an invalid parameter.
                if(appId==null||callBack==null){
                    if(callBack!=null){
                        callBack.onCallBack(EnumStateCode.FAIL_BY_INVALID_PARAMETER.getCode(),EnumStateCode.FAIL_BY_INVALID_PARAMETER.getDesc());
                    }
                    break;
                }
                try{
                    boolean ret = uniMPManager.closeUniMP(appId);
                    if(ret){
                        // The entry is removed only when the manager confirms the close, so after
                        // a failed close, event sends can still reach the instance.
                        runningMPs.remove(appId);
                        callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),EnumStateCode.SUCCESS_NO_BODY.getDesc());
                    }else{
                        callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                }
                break;
            }
            case "openUniMP": {
                Object[] options = (Object[]) param;
                String jsonParams = (String) options[0];
                ICallBack callBack = (ICallBack) options[1];
                try {
                    JSONObject params = new JSONObject(jsonParams);
                    String appId = params.optString("appid");
                    // An appid with no version info is refused before any attempt to open it.
                    if(uniMPManager.getAppVersionInfo(appId) == null){
                        callBack.onCallBack(EnumStateCode.FAIL_BY_NO_RESOURCE_EXIST.getCode(),EnumStateCode.FAIL_BY_NO_RESOURCE_EXIST.getDesc());
                        break;
                    }
                    IUniMP mp = uniMPManager.openUniMP(params);
                    if(mp!=null){
                        // Reopening the same appid replaces its earlier reference.
                        runningMPs.put(params.optString("appid"),new SoftReference<>(mp));
                        callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),EnumStateCode.SUCCESS_NO_BODY.getDesc());
                    }else{
                        callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                }
                break;
            }
            case "showUniMP":{
                Object[] options = (Object[]) param;
                String appId = (String) options[0];
                ICallBack callBack = (ICallBack) options[1];
                if(appId==null||callBack==null){
                    if(callBack!=null){
                        callBack.onCallBack(EnumStateCode.FAIL_BY_INVALID_PARAMETER.getCode(),EnumStateCode.FAIL_BY_INVALID_PARAMETER.getDesc());
                    }
                    break;
                }
                try{
                    // Unlike closeUniMP, showing or hiding leaves runningMPs unchanged.
                    boolean ret = uniMPManager.showUniMP(appId);
                    if(ret){
                        callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),EnumStateCode.SUCCESS_NO_BODY.getDesc());
                    }else{
                        callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                }
                break;
            }
            case "hideUniMP":{
                Object[] options = (Object[]) param;
                String appId = (String) options[0];
                ICallBack callBack = (ICallBack) options[1];
                if(appId==null||callBack==null){
                    if(callBack!=null){
                        callBack.onCallBack(EnumStateCode.FAIL_BY_INVALID_PARAMETER.getCode(),EnumStateCode.FAIL_BY_INVALID_PARAMETER.getDesc());
                    }
                    break;
                }
                try{
                    boolean ret = uniMPManager.hideUniMP(appId);
                    if(ret){
                        callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),EnumStateCode.SUCCESS_NO_BODY.getDesc());
                    }else{
                        callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(),EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getDesc());
                }
                break;
            }
            case "installUniMP":{
                try{
                    Object[] options = (Object[]) param;
                    String appId = (String) options[0];
                    String srcPath = (String) options[1];
                    String pwd =(String)options[2];
                    ICallBack callBack = (ICallBack) options[3];
                    // Expects [appId, srcPath, pwd, callback]. The callback is handed to the
                    // manager and this method sends no reply of its own; errors from the argument
                    // array are only logged.
                    uniMPManager.installUniMP(appId,srcPath,pwd,callBack);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case "getUniMPVersion":{
                try{
                    Object[] options = (Object[]) param;
                    String appId = (String) options[0];
                    ICallBack callBack = (ICallBack) options[1];
                    JSONObject version = uniMPManager.getAppVersionInfo(appId);
                    // A missing version still counts as success and is sent with a null body; with
                    // a null callback the lookup result goes nowhere.
                    if(callBack!=null){
                        if(version==null){
                            callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),null);
                        }else{
                            callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(),version.toString());
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
        }
        return result;
    }


}
