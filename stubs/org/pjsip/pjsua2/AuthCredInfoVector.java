// Stand-in for the native pjsua2 library (not available here): an account's list of credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
    private static final long serialVersionUID = 1L;
}
