// Stand-in for the Croller knob: a View that draws a circle, a progress arc (0..100 over 270
// degrees, starting bottom left) and its label. A drag sets the progress from the angle around
// the centre; setProgress reports to the listener.
package com.sdsmdg.harjot.crollerTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Croller extends View {

    /**
     * The maximum is fixed at 100 here, whereas the library's knob lets it be set.
     */
    private static final int MAX = 100;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private String label = "";
    private float labelSize = 30f;
    private int progress;
    private OnCrollerChangeListener listener;

    public Croller(Context context, AttributeSet attrs) {
        // Reads no XML attributes, so a label, colours, maximum or start progress set in the
        // layout are ignored, unlike the library's Croller.
        super(context, attrs);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setLabelSize(int labelSize) {
        this.labelSize = labelSize;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress);
        }
    }

    public void setOnCrollerChangeListener(OnCrollerChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.85f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.12f);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, paint);
        paint.setColor(Color.CYAN);
        canvas.drawArc(oval, START_ANGLE, SWEEP * Math.min(progress, MAX) / MAX, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
                double sweep = (angle - START_ANGLE + 720) % 360;
                if (sweep > SWEEP) {
                    // In the gap at the bottom: snap to the nearer end.
                    sweep = sweep > (SWEEP + 360) / 2 ? 0 : SWEEP;
                }
                setProgress((int) Math.round(sweep / SWEEP * MAX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }
}
