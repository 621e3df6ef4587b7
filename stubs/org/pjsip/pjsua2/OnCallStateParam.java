// Stand-in for the native pjsua2 library (not available here): the parameter of Call.onCallState.
package org.pjsip.pjsua2;

/**
 * Holds no SipEvent e, unlike pjsua2's.
 */
public class OnCallStateParam {
}
