/*
 * Bundle and Intent extra keys shared with the SDK, including the function code.
 */
package cn.galvevio.youxi.pay.sdk;

public interface ProtocolKeys {

    public static final String PROTOCOL_VERSION = "protocol_version";
    public static final String INSDK_VERSION = "insdk_version";

    public static final String FUNCTION_CODE = "function_code";
}
