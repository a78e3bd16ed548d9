/*
 * A general callback: an int type code and arguments in, any result out.
 */
package io.dcloud.common.DHInterface;

public interface ICallBack {
	Object onCallBack(int pType, Object pArgs);
}
