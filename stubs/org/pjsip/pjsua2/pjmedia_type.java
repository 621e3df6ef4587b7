// Stand-in for the native pjsua2 library (not available here): the kind of a media slot.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_NONE(0),
    /**
     * pjsua2 also defines VIDEO and further media types.
     */
    PJMEDIA_TYPE_AUDIO(1);

    private final int value;

    pjmedia_type(int value) { this.value = value; }

    public int swigValue() { return value; }
}
