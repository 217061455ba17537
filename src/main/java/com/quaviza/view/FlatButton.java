package com.quaviza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Plain button used as the retry button of EmptyView (root of the emptyview_button layout); its
 * look comes from that layout.
 */
public class FlatButton extends Button {

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
