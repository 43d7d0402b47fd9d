/*
 * Exception for parse errors. Both constructors pass the message, and any cause, to WyxException
 * and set errorCode to PARSE_ERORR.
 */
package cn.galvevio.youxi.pay.sdk.exception;

/**
 * 数据解析异常
 */
public class WyxParseException extends WyxException {
	private static final long serialVersionUID = 1L;

	public WyxParseException(String message) {
		super(message);
		this.errorCode = PARSE_ERORR;
	}

	public WyxParseException(String message, Exception e) {
		super(message, e);
		this.errorCode = PARSE_ERORR;
	}
}
