/*
 * Looks up a drawable resource by name in the package of the given view's context and decodes it
 * into a bitmap.
 */
package com.baidu.appx.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * 打包图片加载.
 */
public class ImageLoader {
    /**
     * 加载应用打包的图片 (res/drawable).
     *
     * @param imgName 图片资源名称
     * @param view 所在控件，其上下文给出应用包名
     * @param res 资源对象
     * @return 图片，无该资源时为null
     */
    public static Bitmap loadBitmap(String imgName, View view, Resources res) {
        // getIdentifier returns 0 when no resource matches the name and type. The next line checks
        // for 0 before decoding.
        int id = res.getIdentifier(imgName, "drawable", view.getContext().getPackageName());
        return id == 0 ? null : BitmapFactory.decodeResource(res, id);
    }
}
