/*
 * A RelativeLayout that stands in for a content view while data loads or fails, showing a centred
 * button with a message text above it. bindView registers the content view; loading, error,
 * networkError and both empty variants hide that view and show this one with the matching message,
 * while success does the reverse. The button is visible in every state except loading, and
 * buttonClick wires it to a method called by name on a given object.
 */
package com.quaviza.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviza.sportsmanagementclient.R;

import java.lang.reflect.Method;

public class EmptyView extends RelativeLayout {

    /**
     * String resource ids for the messages; init starts the text on loadingInfo.
     */
    private int loadingInfo =R.string.loading;
    private int loadingError=R.string.loading_error;
    private int networkError=R.string.network_error;
    private int emptyInfo=R.string.data_empty;
    private FlatButton button;
    private TextView textView;
    private View bindView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Children are inflated with a null parent, so their XML layout params are dropped and the
     * params built here apply instead; the lint warning about that is suppressed.
     */
    @SuppressLint("InflateParams")
    private void init() {
        button = (FlatButton) LayoutInflater.from(getContext()).inflate(R
                .layout.emptyview_button, null);
        // The id must be set before the text view is added, because the text is placed ABOVE this
        // id.
        button.setId(R.id.id_emptyview_btn);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(button, layoutParams);

        textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout
                .emptyview_textview, null);
        textView.setText(loadingInfo);
        layoutParams = new LayoutParams(LayoutParams
                .WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.id_emptyview_btn);
        addView(textView, layoutParams);
    }

    /**
     * Passing false does nothing. The button becomes INVISIBLE rather than GONE, so it still takes
     * space and the text stays at the same height above centre.
     */
    public void loading(boolean loading) {
        if (loading) {
            if (bindView != null) {
                bindView.setVisibility(GONE);
            }
            setVisibility(VISIBLE);
            button.setVisibility(INVISIBLE);
            textView.setVisibility(VISIBLE);
            textView.setText(loadingInfo);
        }
    }

    /**
     * Hides only this view; text and button keep their last state until another method sets them.
     */
    public void success(){
        setVisibility(GONE);
        if (bindView != null) {
            bindView.setVisibility(VISIBLE);
        }
    }
    
    public void error(){
        if (bindView != null) {
            bindView.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
        button.setVisibility(VISIBLE);
        textView.setVisibility(VISIBLE);
        textView.setText(loadingError);
    }

    public void networkError(){
        if (bindView != null) {
            bindView.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
        button.setVisibility(VISIBLE);
        textView.setVisibility(VISIBLE);
        textView.setText(networkError);
    }
    
    /**
     * strResId must be a string resource id, because TextView.setText(int) looks it up as a
     * resource.
     */
    public void empty(int strResId){
        if (bindView != null) {
            bindView.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
        button.setVisibility(VISIBLE);
        textView.setVisibility(VISIBLE);
        textView.setText(strResId);
    }
    
    public void empty(){
        if (bindView != null) {
            bindView.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
        button.setVisibility(VISIBLE);
        textView.setVisibility(VISIBLE);
        textView.setText(emptyInfo);
    }

    /**
     * Holds one view; a later call replaces it, and with null the state methods change only this
     * view.
     */
    public void bindView(View view){
        bindView = view;
    }

    /**
     * Each click looks up a method declared on base's own class, not an inherited one, by name and
     * the exact runtime classes of parameters. Passing 5 looks for an Integer parameter, so a
     * method declared with int is not found; lookup and invocation errors are printed and
     * swallowed. A null parameter throws from getClass, which is outside the try.
     */
    public void buttonClick(final Object base, final String method, final Object... parameters) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the named method on base reflectively, matching by argument types
                int length = parameters.length;
                Class[] paramsTypes = new Class[length];
                for (int i = 0; i < length; i++) {
                    paramsTypes[i] = parameters[i].getClass();
                }
                try {
                    Method meth = base.getClass().getDeclaredMethod(method, paramsTypes);
                    // Lets private methods of base be invoked.
                    meth.setAccessible(true);
                    meth.invoke(base, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
