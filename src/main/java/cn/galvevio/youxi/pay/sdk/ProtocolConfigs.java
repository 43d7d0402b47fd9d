/*
 * Integer function and result codes read and dispatched by Wyx.execute.
 */
package cn.galvevio.youxi.pay.sdk;

public interface ProtocolConfigs {
    public static int FUNC_CODE_INVALID=-1;
    public final static int FUNC_CODE_SHOWFLOATWINDOW = 0;

    public final static int RESULT_CODE_CSERVICE = 108;
}
