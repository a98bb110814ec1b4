/*
 * Image view that keeps the width the superclass measured and sets the height to a quarter of it.
 */
package lib.ui.image;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RectangleImage extends AppCompatImageView {
    public RectangleImage(Context context) { super(context);  }
    public RectangleImage(Context context, AttributeSet attrs) {  super(context, attrs);  }
    public RectangleImage(Context context, AttributeSet attrs, int defStyle) {  super(context, attrs, defStyle);  }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // Math.round gives the nearest pixel: a width of 400 gives 100, and 402 gives 100.5, which
        // rounds to 101.
        setMeasuredDimension(measuredWidth, Math.round(measuredWidth * 0.25f));
    }
}
