/*
 * Converts dp and sp sizes to pixels using the context's display metrics. It also wraps a bitmap
 * from the app's drawable resources in a new ImageView, looking the bitmap up by name through
 * ImageLoader.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

/**
 * 显示尺寸与图框辅助.
 */
public class DisplayUtils {
    /**
     * dp转像素.
     */
    public static float dpToPx(int dp, Context context) {
        // applyDimension multiplies dp by the display density and does not round, so 50 dp at
        // density 2.0 gives 100.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * sp转像素.
     */
    public static float spToPx(int sp, Context context) {
        // sp also follows the user's font scale, so the result can differ from dpToPx for the same
        // number.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 创建显示打包图片的图框.
     *
     * @param imgName 图片资源名称
     * @param context 上下文对象
     * @param view 所在控件
     * @return 图框，无该图片时为null
     */
    public static View createImageView(String imgName, Context context, View view) {
        // The view is only passed on so the loader can take the package name from its context.
        Bitmap bmp = ImageLoader.loadBitmap(imgName, view, context.getResources());
        // A name with no drawable resource gives null here, so the caller gets null instead of an
        // empty image view.
        if (bmp == null) {
            return null;
        }
        ImageView imgv = new ImageView(context);
        imgv.setImageBitmap(bmp);
        return imgv;
    }

    /**
     * 设定图框的缩放方式，非图框（包括null）不做处理.
     */
    public static void setScaleType(View view, ImageView.ScaleType scaleType) {
        // instanceof is false for null, so null and every view that is not an ImageView are left
        // alone.
        if (view instanceof ImageView) {
            ((ImageView) view).setScaleType(scaleType);
        }
    }
}
