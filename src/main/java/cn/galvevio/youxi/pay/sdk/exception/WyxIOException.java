/*
 * Exception for connection errors. Both constructors pass the message, and any cause, to
 * WyxException and set errorCode to CONNECTED_ERORR.
 */
package cn.galvevio.youxi.pay.sdk.exception;

/**
 * 网络连接异常
 */
public class WyxIOException extends WyxException {
	private static final long serialVersionUID = 1L;

	public WyxIOException(String message) {
		super(message);
		this.errorCode = CONNECTED_ERORR;
	}

	public WyxIOException(String message, Exception e) {
		super(message, e);
		this.errorCode = CONNECTED_ERORR;
	}
}
