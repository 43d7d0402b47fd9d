/*
 * Checked exception that carries a string error code alongside its message. The constants are the
 * codes used by the SDK. The code stays at the unknown value unless a subclass assigns it.
 */
package cn.galvevio.youxi.pay.sdk.exception;

public class WyxException extends Exception {
	private static final long serialVersionUID = 1L;
	public final static String UNKONWEN_ERORR = "-1";
	public final static String CONNECTED_ERORR = "-1001";
	public final static String PARSE_ERORR = "-1002";
	public final static String PRE_LOGIN_ERROR = "-40001";
	public final static String REAL_LOGIN_ERROR = "-40002";
	public final static String SECURITY_CODE_GENERATE_ERROR = "-40003";
	public final static String SECURITY_CODE_INPUT_ERROR = "-40004";
	public final static String CHECK_LOGIN_TOKEN_ERROR = "-40005";
	public final static String PHONE_REGISTER_ERROR = "-40006";
	public final static String PHONE_REGISTER_ERROR_BINDING_WEIBO = "-40007";
	public final static String EMAIL_REGISTER_ERROR = "-40008";
	public final static String PHONE_REGISTER_VERIFY_ERROR = "-40009";
	/**
	 * Protected, and this class has no setter, so only subclasses such as WyxServerException can
	 * replace this default in their constructors.
	 */
	protected String errorCode = UNKONWEN_ERORR;

	public WyxException(String message) {
		super(message);
	}

	public WyxException(String message, Exception e) {
		super(message, e);
	}

	public String getErrorCode() {
		return errorCode;
	}
}
