package com.mibetia.shanlanec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that reports the user's moves to a ProgressValueChange, never those made by code, and
 * shows a label over the bar.
 */
public class MySeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface ProgressValueChange {
        /** The user is moving the bar. */
        void progressChanging(int process);

        /** The user let go of the bar at this progress. */
        void progressChanged(int process);
    }

    private ProgressValueChange progressValueChange;
    private String textValue;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setOnSeekBarChangeListener(this);
    }

    public void setProgressValueChange(ProgressValueChange progressValueChange) {
        this.progressValueChange = progressValueChange;
    }

    /**
     * Whether the user may move the bar.
     */
    public void setScroll(boolean scroll) {
        setEnabled(scroll);
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textValue != null) {
            canvas.drawText(textValue, getPaddingLeft(), textPaint.getTextSize(), textPaint);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && progressValueChange != null) {
            progressValueChange.progressChanging(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (progressValueChange != null) {
            progressValueChange.progressChanged(getProgress());
        }
    }
}
