/*
 * Stand-in for the one-tap login SDK's answer: success, code, the user's gyuid and a message (JSON
 * with the token on a login).
 */
package com.g.gysdk;

import java.io.Serializable;

public class GYResponse implements Serializable {
	private final boolean success;
	private final int code;
	private final String gyuid;
	private final String msg;

	public GYResponse(boolean success, int code, String gyuid, String msg) {
		this.success = success;
		this.code = code;
		this.gyuid = gyuid;
		this.msg = msg;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getCode() {
		return code;
	}

	public String getGyuid() {
		return gyuid;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return "GYResponse{" + success + ", " + code + ", " + msg + "}";
	}
}
