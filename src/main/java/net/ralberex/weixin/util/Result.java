package net.ralberex.weixin.util;

/**
 * What a call gives back: whether it succeeded, its message or the value asked for, and where there
 * is one a second value, such as the user token or the raw answer.
 */
public class Result {

	public boolean status;

	public String message;

	public String obj;

	public Result(boolean status, String message) {
		this(status, message, null);
	}

	public Result(boolean status, String message, String obj) {
		super();
		this.status = status;
		this.message = message;
		this.obj = obj;
	}

}
