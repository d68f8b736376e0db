/*
 * Draws a circular progress ring: a full light-grey track, plus a green arc that starts at 12
 * o'clock and runs clockwise in proportion to progress. setProgress clamps the value to 0–100 and
 * triggers a redraw, and onDraw sizes the ring to the view bounds.
 */
package life.zalbebex.mall.minigame.shell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 启动进度环。
 */
public final class CyShellLaunchRing extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float strokeWidthPx;
    private float progress = 0f;

    public CyShellLaunchRing(Context context) {
        this(context, null);
    }

    public CyShellLaunchRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // A 2.5 dp stroke with a 2 px minimum: density 1 gives 2.5 px, and density 0.5 gives 2 px.
        strokeWidthPx = Math.max(2f, density * 2.5f);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidthPx);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0xFFE8E8E8);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidthPx);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF07C160);
    }

    public void setProgress(float value) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        progress = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the stroke plus 1 px, so the round-capped stroke stays inside the view. A
        // view that is not square draws an ellipse.
        float inset = strokeWidthPx / 2f + 1f;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, -90f, 360f, false, trackPaint);
        if (progress > 0f) {
            // -90° is the top of the ring. A progress of 25 sweeps 90° and ends at 3 o'clock.
            canvas.drawArc(arcBounds, -90f, 360f * (progress / 100f), false, progressPaint);
        }
    }
}
