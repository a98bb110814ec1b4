package lib.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import lib.ui.camera.GraphicOverlay;

/**
 * The scan window: a frame centred on the preview, 80% of its width and a quarter as high, the
 * shape of a card's number strip. It is made with the preview's overlay, whose mapping of frame
 * coordinates it uses, and is drawn on an overlay of the same size.
 */
public class BoundaryGraphic extends GraphicOverlay.Graphic {
    private final Paint mPaint = new Paint();

    public BoundaryGraphic(GraphicOverlay overlay) {
        super(overlay);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4.0f);
    }

    RectF getWindow() {
        float width = getOverlay().getWidth();
        float height = getOverlay().getHeight();
        float windowWidth = width * 0.8f;
        float windowHeight = windowWidth / 4;
        return new RectF((width - windowWidth) / 2, (height - windowHeight) / 2,
                (width + windowWidth) / 2, (height + windowHeight) / 2);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getWindow(), mPaint);
    }

    /**
     * Whether a box in frame coordinates lies wholly inside the window on screen. Before the
     * preview is laid out the window is empty and holds nothing.
     */
    public boolean contains(Rect frameBox) {
        RectF box = new RectF(translateX(frameBox.left), translateY(frameBox.top),
                translateX(frameBox.right), translateY(frameBox.bottom));
        // A mirrored (front camera) box has its sides swapped.
        box.sort();
        return getWindow().contains(box);
    }
}
