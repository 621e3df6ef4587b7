// Stand-in for the native pjsua2 library (not available here): the parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;
    private final CallSetting opt = new CallSetting();

    public CallOpParam() { }

    /**
     * Ignores the flag; pjsua2 fills opt with default settings when it is true.
     */
    public CallOpParam(boolean useDefaultCallSetting) { }

    public pjsip_status_code getStatusCode() { return statusCode; }

    public void setStatusCode(pjsip_status_code statusCode) { this.statusCode = statusCode; }

    public CallSetting getOpt() { return opt; }
}
