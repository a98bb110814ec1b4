/*
 * Image view that measures as a square whose side is one fifth of the width the superclass
 * measured.
 */
package lib.ui.image;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GalleryIcon extends AppCompatImageView {
    public GalleryIcon(Context context) { super(context);  }
    public GalleryIcon(Context context, AttributeSet attrs) {  super(context, attrs);  }
    public GalleryIcon(Context context, AttributeSet attrs, int defStyle) {  super(context, attrs, defStyle);  }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A width of 500 gives 100 × 100, and the cast truncates, so 503 also gives 100.
        int width = (int) (getMeasuredWidth() * .2f);// 20% of the measured width, as a square
        setMeasuredDimension(width, width);
    }
}
