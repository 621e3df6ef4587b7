// Stand-in for the native pjsua2 library (not available here): the media slots of a CallInfo.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
    private static final long serialVersionUID = 1L;
}
