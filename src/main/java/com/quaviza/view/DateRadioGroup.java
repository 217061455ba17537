package com.quaviza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Radio group for DateRadioButton children: when one child becomes checked the others are
 * unchecked and the listener gets the checked child's id.
 */
public class DateRadioGroup extends LinearLayout {
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final DateRadioButton.OnCheckedChangeListener mChildListener =
            new DateRadioButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(DateRadioButton buttonView, boolean isChecked) {
            if (!isChecked) {
                return;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != buttonView && child instanceof DateRadioButton) {
                    ((DateRadioButton) child).setChecked(false);
                }
            }
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(DateRadioGroup.this, buttonView.getId());
            }
        }
    };

    public DateRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every addView variant, the inflater's included, ends here.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof DateRadioButton) {
            ((DateRadioButton) child).setOnCheckedChangeWidgetListener(mChildListener);
        }
        super.addView(child, index, params);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(DateRadioGroup group, int checkedId);
    }
}
