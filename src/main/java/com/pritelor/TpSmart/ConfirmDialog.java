/*
 * Shows a two-button dialog from a layout, filling in the texts and click listeners that were
 * given before it is first shown.
 */
package com.pritelor.TpSmart;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, a message and two buttons whose listeners the caller sets.
 */
public class ConfirmDialog extends Dialog {

    private final String title, message, positiveText, negativeText;
    /**
     * These are read only in onCreate, so listeners must be set before the dialog is first shown.
     * Setting one later does not change the buttons.
     */
    private View.OnClickListener positiveListener, negativeListener;

    public ConfirmDialog(Activity activity, String title, String message, String positiveText, String negativeText) {
        super(activity);
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        Button positive = findViewById(R.id.dialog_positive);
        positive.setText(positiveText);
        // A null listener leaves the button doing nothing. A click does not dismiss the dialog
        // unless the listener does it.
        positive.setOnClickListener(positiveListener);
        Button negative = findViewById(R.id.dialog_negative);
        negative.setText(negativeText);
        negative.setOnClickListener(negativeListener);
    }
}
