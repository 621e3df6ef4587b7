/*
 * Single-method callback that passes a piece of text to a listener.
 */
package com.pritelor.TpSmart;

public interface TextCallback {
    public void onText(String text);
}
