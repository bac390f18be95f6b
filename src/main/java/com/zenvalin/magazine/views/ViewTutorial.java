/*
 * A dimming overlay with holes. addShapes replaces the list of rectangles and redraws.
 * dispatchDraw fills an off-screen layer with translucent black, clears rounded rectangles out of
 * it and composites it. It then outlines each hole in white and draws any children on top.
 */
package com.zenvalin.magazine.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shelf tutorial overlay: dims the screen except for the given shapes, which stay clear and get an
 * outline. A touch anywhere hides it.
 */
public class ViewTutorial extends FrameLayout {

    /**
     * ARGB black with alpha 0xB3 out of 0xFF, about 70% opaque.
     */
    private static final int OVERLAY_COLOR = 0xB3000000;

    private final List<RectF> mShapes = new ArrayList<>();
    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mCornerRadius;

    public ViewTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        // 8dp corner radius in pixels, used for both the holes and their outlines.
        mCornerRadius = 8 * density;

        // CLEAR sets the pixels under the shape to fully transparent, which cuts the holes.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(2 * density);
        mOutlinePaint.setColor(Color.WHITE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE also removes the view from layout and from touch handling.
                setVisibility(View.GONE);
            }
        });
    }

    public void addShapes(List<RectF> shapes) {
        // Clearing first means each call replaces the shapes rather than adding to them.
        mShapes.clear();
        mShapes.addAll(shapes);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dim layer is drawn off-screen so the shapes can be cut out of it.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(OVERLAY_COLOR);
        for (RectF shape : mShapes) {
            canvas.drawRoundRect(shape, mCornerRadius, mCornerRadius, mClearPaint);
        }
        // Composites the punched layer onto the canvas, so the cleared holes show whatever is
        // drawn beneath.
        canvas.restoreToCount(saveCount);

        // The outlines are drawn after the restore so the CLEAR paint does not erase them.
        for (RectF shape : mShapes) {
            canvas.drawRoundRect(shape, mCornerRadius, mCornerRadius, mOutlinePaint);
        }
        // Children are drawn last, above both the dim layer and the outlines.
        super.dispatchDraw(canvas);
    }
}
