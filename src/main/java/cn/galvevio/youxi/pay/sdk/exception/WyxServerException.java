/*
 * Server-side variant of WyxException whose constructors can set the inherited error code and an
 * extra server message, returned by getErrorMsg.
 */
package cn.galvevio.youxi.pay.sdk.exception;

public class WyxServerException extends WyxException {
	private static final long serialVersionUID = 1L;
	/**
	 * Empty unless the three-string constructor supplied it, so callers never receive null from
	 * getErrorMsg through the other constructors.
	 */
	private String errorMsg = "";

	public WyxServerException(String message) {
		super(message);
	}

	public WyxServerException(String message, Exception e) {
		super(message, e);
	}

	public WyxServerException(String message, Exception e, String errorCode) {
		super(message, e);
		this.errorCode = errorCode;
	}

	public WyxServerException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public WyxServerException(String message, String errorCode, String errorMsg) {
		super(message);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
