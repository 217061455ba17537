package com.quaviza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Radio group for PayRadioPurified children: a tap on a child marks it as the checked one and
 * reports its id to the listener.
 */
public class PayRadioGroup extends LinearLayout {
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final OnClickListener mChildClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int checkedId = v.getId();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof PayRadioPurified) {
                    ((PayRadioPurified) child).setChangeImg(checkedId);
                }
            }
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(PayRadioGroup.this, checkedId);
            }
        }
    };

    public PayRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every addView variant, the inflater's included, ends here.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof PayRadioPurified) {
            child.setOnClickListener(mChildClickListener);
        }
        super.addView(child, index, params);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(PayRadioGroup group, int checkedId);
    }
}
