/*
 * Captures a freehand signature. Touch points build a Path drawn with a 6-pixel round black
 * stroke, and each finished stroke is painted onto an off-screen bitmap that keeps the whole
 * signature. The touch listener copies each event's action and batched points and posts them to a
 * Handler. handleTouchEvent then applies them to the path and the bitmap when the Handler runs
 * them. onDraw shows the bitmap with the current path on top. onSizeChanged must have created the
 * bitmap and its canvas before the first touch is handled.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SignatureSurfaceView extends SurfaceView {

    /**
     * Created on the constructing thread, so posted touch work runs on that thread's looper.
     */
    private Handler m_drawHandler = new Handler();
    private Bitmap m_bitmap;
    /**
     * The last point kept in the path; each new curve starts from it.
     */
    private float m_nX;
    private float m_nY;
    private Path m_path = new Path();
    private final Rect m_rect = new Rect();
    private Canvas m_canvas;
    private final Paint m_paint = new Paint();
    private final Paint m_dotPaint = new Paint();
    private final Paint m_bitmapPaint = new Paint(Paint.DITHER_FLAG);

    public SignatureSurfaceView(Context context) {
        super(context);
        configure();
    }

    public SignatureSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public SignatureSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    /**
     * The event data is an array holding the action code and the list of x,y pairs for that event,
     * oldest first.
     */
    private void handleTouchEvent(Object[] oaEventData) {
        int iAction = (Integer) oaEventData[0];
        List<float[]> pointList = (List<float[]>) oaEventData[1];

        // Touch down marks a dot of radius 3 on the bitmap at once, so a tap with no movement
        // still leaves a mark, and starts a new path at that point.
        if (iAction == MotionEvent.ACTION_DOWN) {
            float[] naPoint = pointList.get(0);
            m_canvas.drawCircle(naPoint[0], naPoint[1], 3f, m_dotPaint);
            m_path.reset();
            m_path.moveTo(naPoint[0], naPoint[1]);
            m_nX = naPoint[0];
            m_nY = naPoint[1];
        }
        else if (iAction == MotionEvent.ACTION_UP) {
            // Ends the path at the last kept point and paints it onto the bitmap. The path itself
            // stays until the next touch down, and onDraw keeps drawing it on top.
            m_path.lineTo(m_nX, m_nY);
            m_canvas.drawPath(m_path, m_paint);
        }
        else if (iAction == MotionEvent.ACTION_MOVE) {
            for (int iPoint = 0; iPoint < pointList.size(); iPoint++) {
                float[] naThisPoint = pointList.get(iPoint);
                float nDx = Math.abs(naThisPoint[0] - m_nX);
                float nDy = Math.abs(naThisPoint[1] - m_nY);
                // Points under 4 pixels away on both axes are skipped. From a last point of
                // (10,10), a point at (12,13) is skipped. A point at (16,12) adds a curve with
                // control point (10,10) ending at the midpoint (13,11), and (16,12) becomes the
                // last point.
                if (nDx >= 4.0f || nDy >= 4.0f) {
                    m_path.quadTo(m_nX,
                            m_nY, (naThisPoint[0] + m_nX)/2f, (naThisPoint[1] + m_nY)/2f);
                    m_nX = naThisPoint[0];
                    m_nY = naThisPoint[1];
                }
            }
        }
        // Any other action, such as cancel, adds nothing but still redraws.
        invalidate();
    }

    private void configure() {

        m_paint.setAntiAlias(true);
        m_paint.setColor(Color.BLACK);
        m_paint.setDither(true);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeJoin(Paint.Join.ROUND);
        m_paint.setStrokeCap(Paint.Cap.ROUND);
        m_paint.setStrokeWidth(6f);

        m_dotPaint.setAntiAlias(true);
        m_dotPaint.setColor(Color.BLACK);

        setFocusable(true);
        setFocusableInTouchMode(true);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                List<float[]> pointList = new ArrayList<float[]>();
                // The history holds points batched since the previous event, and adding them keeps
                // fast strokes from losing samples.
                int iSize = event.getHistorySize();
                for (int iHist=0; iHist < iSize; iHist++) {
                    pointList.add(new float[] {event.getHistoricalX(iHist), event.getHistoricalY(iHist)});
                }
                pointList.add(new float[] {event.getX(), event.getY()});
                // The event's values are copied here because the system may recycle the
                // MotionEvent after onTouch returns, before the posted Runnable runs.
                final Object[] oaEventData = new Object[] {event.getAction(), pointList};

                m_drawHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTouchEvent(oaEventData);
                    }
                });
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int iWidth, int iHeight, int iOldWidth, int iOldHeight) {

        int iCurrentWidth = (m_bitmap != null ? m_bitmap.getWidth() : 0);
        int iCurrentHeight = (m_bitmap != null ? m_bitmap.getHeight() : 0);
        // The bitmap only grows. Going from 300x200 to 250x400 yields a 300x400 bitmap with the
        // old drawing copied to its top left, and a shrink keeps the larger bitmap and its
        // content.
        if (iCurrentWidth < iWidth || iCurrentHeight < iHeight) {
            if (iCurrentWidth < iWidth)
                iCurrentWidth = iWidth;
            if (iCurrentHeight < iHeight)
                iCurrentHeight = iHeight;
            Bitmap newBitmap = Bitmap.createBitmap(iCurrentWidth, iCurrentHeight, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            if (m_bitmap != null)
                newCanvas.drawBitmap(m_bitmap, 0, 0, null);
            m_bitmap = newBitmap;
            m_canvas = newCanvas;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_bitmap != null) {
            canvas.drawBitmap(m_bitmap, 0, 0, m_bitmapPaint);
            // The in-progress path is drawn over the bitmap so a stroke shows while the finger
            // moves; after touch up it is drawn a second time in the same place.
            canvas.drawPath(m_path, m_paint);
        }
    }


}
