// Stand-in for the map-utils class IconGenerator (no renderer; Play services are not available here).
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/** Draws a content view into a bitmap (no bubble frame). */
public class IconGenerator {
    private View contentView;

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /** Measures and lays out the content view (its layout-params size if fixed) and draws it; at least 1 x 1. */
    public Bitmap makeIcon() {
        int w = 0, h = 0;
        if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            contentView.measure(spec(lp != null ? lp.width : -1), spec(lp != null ? lp.height : -1));
            w = contentView.getMeasuredWidth();
            h = contentView.getMeasuredHeight();
            contentView.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        if (contentView != null && w > 0 && h > 0) contentView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int spec(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
