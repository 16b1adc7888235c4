package com.veldezo.mykireader.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A list row that a ListView can check; a checked row is drawn on a highlight colour.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int CHECKED_COLOUR = 0xFFB3E5FC;

    private boolean mChecked;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setBackgroundColor(checked ? CHECKED_COLOUR : Color.TRANSPARENT);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
