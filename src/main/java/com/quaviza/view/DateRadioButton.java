/*
 * Inflates a two-text layout into a clickable RelativeLayout that acts as a Checkable radio-style
 * item, with a date text and a count text set from XML attributes or from setters. A click calls
 * toggle, which only moves the item from unchecked to checked and notifies the one registered
 * listener through setChecked. Text colour is handled apart from the checked flag: the highlighted
 * attribute and setCheckedChange recolour both texts, while setChecked never does.
 */
package com.quaviza.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviza.sportsmanagementclient.R;

public class DateRadioButton extends RelativeLayout implements Checkable {
    private boolean mChecked;
    private TextView dateTitle,countTitle;
    /**
     * True while the listener is being called, so a nested setChecked from inside the callback
     * still updates mChecked but returns before notifying again.
     */
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeWidgetListener;
    /**
     * View id captured at construction, which setCheckedChange compares against; an id assigned
     * later with setId is not seen here.
     */
    private int id;

    public DateRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.date_radiobutton, this);

        dateTitle = (TextView) findViewById(R.id.title_date);
        countTitle = (TextView) findViewById(R.id.title_count);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DateRadioButton);
        String dateTextString = a.getString(R.styleable.DateRadioButton_dateText);
        if (dateTextString != null) {
            setDateTitle(dateTextString);

    }
        String countTextString = a.getString(R.styleable.DateRadioButton_countText);
        if (countTextString != null) {
            setCountTitle(countTextString);

        }
        // The highlighted attribute only colours the texts; mChecked stays false, so isChecked
        // reports false until a click or a setChecked call.
        boolean checked = a.getBoolean(R.styleable.DateRadioButton_highlighted, false);
        if(checked){
            dateTitle.setTextColor(Color.parseColor("#4eb6ed"));
            countTitle.setTextColor(Color.parseColor("#4eb6ed"));
        }
        // Releases the TypedArray, so every attribute read must come before this line.
        a.recycle();

        // Without this, touches would not reach performClick and so would never toggle the item.
        setClickable(true);
        this.id=this.getId();
    }

    public boolean isChecked() {
        return mChecked;
    }


    public void setChecked(boolean checked) {
        // An equal value returns at once, so repeated calls with the same state notify nothing.
        if (mChecked != checked) {
            mChecked = checked;

            // Avoid infinite recursions if setChecked() is called from a
            // listener
            if (mBroadcasting) {
                return;
            }

            mBroadcasting = true;
            if (mOnCheckedChangeWidgetListener != null) {
                mOnCheckedChangeWidgetListener.onCheckedChanged(this, mChecked);
            }


            mBroadcasting = false;
        }
    }

    /**
     * Only moves unchecked to checked, as a radio button does: false leads to setChecked(true),
     * while true does nothing, so a second click leaves the item checked.
     */
    public void toggle() {
        if (!isChecked()) {
            setChecked(!mChecked);
        }
    }

    @Override
    public boolean performClick() {
        toggle();
        // toggle runs first, so the change listener and any click listener both see the new
        // checked state.
        return super.performClick();
    }

    /**
     * Package-private, so only classes in this package can register; a new listener replaces the
     * previous one.
     */
    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeWidgetListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when the checked state
     * of this button changed.
     */
    public interface OnCheckedChangeListener {

        /**
         * Called when the checked state of the button has changed.
         *
         * @param buttonView
         *            The button view whose state has changed.
         * @param isChecked
         *            The new checked state of buttonView.
         */
        void onCheckedChanged(DateRadioButton buttonView, boolean isChecked);
    }

    public void setDateTitle(String title) {
        if (title != null) {
            this.dateTitle.setText(title);
        }
    }
    public void setCountTitle(String title){
        if (title != null) {
            this.countTitle.setText(title);
        }
    }
    /**
     * Highlights this item when id equals the id captured at construction and greys it otherwise,
     * so a group can pass the chosen id to every item; the checked flag is left untouched.
     */
    public void setCheckedChange(int id){
        if(id==this.id){
            dateTitle.setTextColor(Color.parseColor("#4eb6ed"));
            countTitle.setTextColor(Color.parseColor("#4eb6ed"));
        }else{
            dateTitle.setTextColor(Color.parseColor("#999999"));
            countTitle.setTextColor(Color.parseColor("#999999"));
        }
    }
}
