/*
 * Stand-in for the Weex engine's component. As the engine does, it creates the host view, then
 * applies the component's attributes through its @WXComponentProp setters; later attribute
 * changes go through the same setters. Events go to the instance.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.layout.ContentBoxMeasurement;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class WXComponent<T extends View> {
	private final WXSDKInstance mInstance;
	private final BasicComponentData mData;
	private T mHost;
	private ContentBoxMeasurement mMeasurement;
	private boolean mDestroyed = false;
	private final Set<String> mEvents = new HashSet<String>();

	/**
	 * The parent argument is ignored here, unlike Weex, whose component keeps it as its parent.
	 */
	public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
		mInstance = instance;
		mData = data;
	}

	protected abstract T initComponentHostView(Context context);

	/** Creates the host view and applies the attributes the component already has. */
	public T createView() {
		mHost = initComponentHostView(mInstance.getContext());
		updateProperties(mData.attrs);
		return mHost;
	}

	public void updateProperties(Map<String, Object> props) {
		for (Map.Entry<String, Object> prop : props.entrySet()) {
			mData.attrs.put(prop.getKey(), prop.getValue());
			for (Method m : getClass().getMethods()) {
				WXComponentProp annotation = m.getAnnotation(WXComponentProp.class);
				if (annotation != null && annotation.name().equals(prop.getKey())) {
					try {
						Class<?> type = m.getParameterTypes()[0];
						// Only boolean and String parameters are converted here, unlike Weex,
						// which also converts numeric property types.
						m.invoke(this, type == boolean.class ? Boolean.valueOf(String.valueOf(prop.getValue())) : String.valueOf(prop.getValue()));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	public T getHostView() {
		return mHost;
	}

	public WXSDKInstance getInstance() {
		return mInstance;
	}

	public String getInstanceId() {
		return mInstance.getInstanceId();
	}

	public String getRef() {
		return mData.ref;
	}

	public void setContentBoxMeasurement(ContentBoxMeasurement measurement) {
		mMeasurement = measurement;
	}

	public ContentBoxMeasurement getContentBoxMeasurement() {
		return mMeasurement;
	}

	public void addEvent(String type) {
		mEvents.add(type);
	}

	public void removeEvent(String type) {
		mEvents.remove(type);
		removeEventFromView(type);
	}

	protected void removeEventFromView(String type) {
	}

	public void fireEvent(String type) {
		fireEvent(type, null);
	}

	public void fireEvent(String type, Map<String, Object> data) {
		mInstance.fireEvent(mData.ref, type, data);
	}

	public boolean isDestoryed() {
		return mDestroyed;
	}

	/**
	 * Only sets the flag here, unlike Weex, whose destroy also releases the component's host view
	 * and resources.
	 */
	public void destroy() {
		mDestroyed = true;
	}
}
