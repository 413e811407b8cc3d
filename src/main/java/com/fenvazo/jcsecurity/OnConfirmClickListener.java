package com.fenvazo.jcsecurity;

import android.view.View;

/**
 * No-op base listener; subclasses override onClick to react after the alert is dismissed.
 */
public class OnConfirmClickListener implements View.OnClickListener{

    @Override
    public void onClick(View v) {
        // does nothing by default; called when the confirm button is clicked
    }
}
