// Stand-in for the native pjsua2 library (not available here): a media port.
package org.pjsip.pjsua2;

/**
 * Has no getType(), unlike pjsua2's Media.
 */
public class Media {
}
