/*
 * Shows one kind of ad content at a time in a banner of forced standard height: an embedded web
 * page, a single image, or an icon with rolling title and message text and a download button. The
 * show methods set contentType, and onLayout uses it to place the children. An optional logo and
 * top image float over the content. The inner ConfirmView can cover the whole banner, optionally
 * with a countdown that ends in closing. Only a confirmation calls BannerListener.onClosed; a
 * cancel just removes the overlay. The show methods add views without removing earlier ones, so
 * clearContent is what resets the banner between ads.
 */
package com.baidu.appx.ui;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.appx.ad.AdConfig.AnimateDirection;
import com.baidu.appx.util.DisplayUtils;
import com.baidu.appx.util.ImageLoader;

/**
 * Banner视图.
 */
public class AdBannerView extends ViewGroup {
    /**
     * 可见类型.
     */
    private enum ContentType {
        /**
         * 无可见内容.
         */
        Invalid,

        /**
         * 内嵌网页内容.
         */
        WebView,

        /**
         * 图片图框.
         */
        ImageView,

        /**
         * 图文滚动.
         */
        ImageTextView
    }

    /**
     * Banner期望尺寸.
     *
     */
    private enum BannerDimen {
        /**
         * Banner期望宽度.
         */
        BannerWidthDp(320),

        /**
         * Banner期望高度.
         */
        BannerHeightDp(50),

        /**
         * Banner界面中图标大小.
         */
        IconImgSizeDp(36),

        /**
         * 图标框大小.
         */
        IconFrameSizeDp(50),

        /**
         * 下载按钮宽度.
         */
        BtnWidthDp(50),

        /**
         * 下载按钮高度.
         */
        BtnHeightDp(50),

        /**
         * 标题字体大小.
         */
        TitleFontSp(16),

        /**
         * 内容字体大小.
         */
        MsgFontSp(14),

        /**
         * 图框及下载按钮横向间距.
         */
        BigSpaceXDp(7),

        /**
         * 文本前后间距.
         */
        SmallSpaceXDp(2),

        /**
         * 文本滚动间隔.
         */
        TextTimeInterval(5000),

        /**
         * 视图动画时间.
         */
        AnimationTimeInterval(500),

        /**
         * 确认控件文本间距.
         */
        ConfirmTextPadding(2),

        /**
         * 确认控件间距.
         */
        ConfirmViewPadding(5),


        /**
         * 取消确认字体大小.
         */
        ConfirmCancelTextFontSp(12),


        /**
         * 倒计时字体大小.
         */
        ConfirmCountdownTextFontSp(14),

        /**
         * 确认控件文本颜色.
         */
        ConfirmTextColor(0xFFB6B6B6),

        /**
         * 确认控件背景颜色.
         */
        ConfirmAlphaColor(0x7F000000),

        /**
         * 倒计时时长.
         */
        ConfirmCountdownSeconds(3);

        /**
         * value holds dp, sp, milliseconds, seconds or ARGB colors depending on the constant.
         * Only dp values go through dipToPx.
         */
        BannerDimen(int value) {
            // The constant's raw number; whether it means dp, sp, milliseconds, seconds or a color
            // depends on the caller's use.
            this.value = value;
        }
        private int value;
    }

    /**
     * 确认遮盖层.
     */
    private class ConfirmView extends ViewGroup implements View.OnClickListener {
        /**
         * 取消确认按钮.
         */
        private TextView cancelText;

        /**
         * 确认取消按钮.
         */
        private View confirmImage;

        /**
         * 倒计时秒数提示.
         */
        private TextView countdownText;

        /**
         * 构造方法.
         *
         * @param context 上下文对象
         */
        public ConfirmView(Context context) {
            // The constructor gives a translucent backdrop and makes the overlay clickable. A
            // clickable view consumes touches, so taps never reach the banner content underneath,
            // even when no click listener is set.
            super(context);
            applyBackground();
            setClickable(true);
        }

        /**
         * 响应确认按钮的点击事件回调.
         */
        @Override
        public void onClick(View v) {
            // Any click stops a running countdown first, so a pending tick cannot dismiss a second
            // time.
            cancelCountdown();
            // Only the confirm image counts as confirmation. The cancel text and a tap on the
            // overlay itself count as cancel, and dismiss then skips onClosed.
            boolean canceled = (v != confirmImage);
            // ConfirmView has no dismiss of its own, so this resolves to the enclosing
            // AdBannerView.dismiss.
            dismiss(canceled);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children exist only after init, so a layout pass before init places nothing.
            if (cancelText != null) {
                int w = r - l, h = b - t, gap = dipToPx(BannerDimen.ConfirmViewPadding.value);
                // The cancel text is pinned to the top-left corner, inset by the padding gap on
                // both axes.
                cancelText.measure(w, h);
                cancelText.layout(gap, gap,
                        gap + cancelText.getMeasuredWidth(), gap + cancelText.getMeasuredHeight());

                // The confirm image is a square as tall as the overlay, flush with the right edge.
                // For example, 1080x150 gives a box from 930 to 1080.
                confirmImage.layout(w - h, 0, w, h);

                // The countdown depends on confirmImage.getLeft(), so it must be laid out after
                // the image.
                layoutCountdown(w, h);
            }
        }

        private void layoutCountdown(int w, int h) {
            int gap = dipToPx(BannerDimen.ConfirmViewPadding.value);
            countdownText.measure(w, h);
            // ph is the equal space above and below. For example, h=150 and a text height of 50
            // leave 50 on each side, so the text is vertically centered.
            int ph = (h - countdownText.getMeasuredHeight())/2;
            // The countdown text ends one gap to the left of the confirm image.
            countdownText.layout(
                    confirmImage.getLeft() - gap - countdownText.getMeasuredWidth(), ph,
                    confirmImage.getLeft() - gap, h - ph);
        }

        /**
         * 设定确认的背景颜色.
         */
        private void applyBackground() {
            setBackgroundColor(BannerDimen.ConfirmAlphaColor.value);
        }

        /**
         * 创建取消文本按钮.
         */
        private void createCancelText() {
            cancelText = new TextView(getContext());
            cancelText.setText("取消");
            cancelText.setTextSize(BannerDimen.ConfirmCancelTextFontSp.value);
            cancelText.setTextColor(BannerDimen.ConfirmTextColor.value);
            int tpad = dipToPx(BannerDimen.ConfirmTextPadding.value);
            cancelText.setPadding(tpad, tpad, tpad, tpad);
            // Without font padding the text box hugs the glyphs, so the bordered label looks
            // vertically centered.
            cancelText.setIncludeFontPadding(false);     // 使得标准字体正中

            // A transparent fill with a 1dp stroke and 4dp corners turns the label into an
            // outlined button in the text color.
            GradientDrawable borderBg = new GradientDrawable();
            borderBg.setColor(Color.TRANSPARENT);
            borderBg.setCornerRadius(dipToPx(4));
            borderBg.setStroke(dipToPx(1), BannerDimen.ConfirmTextColor.value);

            cancelText.setBackgroundDrawable(borderBg);
            cancelText.setClickable(true);
            cancelText.setOnClickListener(this);
            addView(cancelText);
        }

        private void createCountdownText() {
            countdownText = new TextView(getContext());
            countdownText.setBackgroundColor(Color.TRANSPARENT);
            countdownText.setTextColor(BannerDimen.ConfirmTextColor.value);
            addView(countdownText);
        }

        /**
         * 创建确认按钮.
         */
        private void createConfirmImage(String confirmBtnImgName) {
            // DisplayUtils may give null here. In that case a plain black ImageView takes its
            // place, so confirmImage is never null after this method.
            confirmImage = DisplayUtils.createImageView(confirmBtnImgName, getContext(), this);
            DisplayUtils.setScaleType(confirmImage, ImageView.ScaleType.FIT_XY);

            if (confirmImage == null) {
                confirmImage = new ImageView(getContext());
                confirmImage.setBackgroundColor(Color.BLACK);
            }

            confirmImage.setClickable(true);
            confirmImage.setOnClickListener(this);
            // The fixed id comes from getImageViewId.
            confirmImage.setId(getImageViewId());
            addView(confirmImage);
        }

        // id of the confirm image view.
        private int getImageViewId() {
            return 0x3F01;
        }

        /**
         * 初始化构建.
         *
         * @param confirmBtnImgName 确认图标名称
         */
        public void init(String confirmBtnImgName) {
            // The image must exist before the others, because layout reads its left edge to place
            // the countdown.
            createConfirmImage(confirmBtnImgName);
            createCancelText();
            createCountdownText();
        }

        /**
         * 设定样式展现模式.
         *
         * @param shouldCountdown 是否开启倒计时
         */
        public void applyMode(boolean shouldCountdown) {
            // A countdown still running from an earlier call stops first, so only one ticks.
            cancelCountdown();
            // The countdown starts at ConfirmCountdownSeconds. The first tick runs right away, so
            // the number shows before the first one-second delay.
            if (shouldCountdown) {
                secondsLeft = BannerDimen.ConfirmCountdownSeconds.value;
                tickCountdown();      // 立即绘制显示
            }

            // In countdown mode the overlay ignores taps, leaving only the cancel text and the
            // confirm image active. Without a countdown, a tap anywhere on the overlay cancels.
            setOnClickListener(shouldCountdown ? null : this);

            // Without a countdown only the confirm image is visible. The cancel text and the
            // counter are hidden but still take up layout.
            cancelText.setVisibility(shouldCountdown ? View.VISIBLE : View.INVISIBLE);
            countdownText.setVisibility(shouldCountdown ? View.VISIBLE : View.INVISIBLE);
        }

        private int secondsLeft;

        /**
         * 调度下次更新的倒计时.
         */
        private void scheduleCountdown() {
            // The Handler is created lazily and binds to the Looper of the calling thread,
            // normally the UI thread.
            if (handler == null) {
                handler = new Handler();
            }
            if (countdownTask == null) {
                countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        tickCountdown();
                    }
                };
            }
            // Each tick reschedules the next one a second later, so the countdown is a chain of
            // single posts, not a repeating timer.
            handler.postDelayed(countdownTask, 1000);
        }

        /**
         * 取消倒计时.
         */
        private void cancelCountdown() {
            // cancelCountdown drops both references, so the next scheduleCountdown builds a fresh
            // handler and task.
            if (handler != null && countdownTask != null) {
                handler.removeCallbacks(countdownTask);
            }
            handler = null;
            countdownTask = null;
        }

        Handler handler;
        Runnable countdownTask;

        /**
         * 倒计时动作.
         */
        private void tickCountdown() {
            // Trace with 3 seconds: ticks show "3秒后", "2秒后" and "1秒后" one second apart. On the
            // fourth tick secondsLeft is 0, so dismiss(false) closes the banner and calls onClosed
            // about three seconds in.
            if (secondsLeft <= 0) {
                dismiss(false);
                cancelCountdown();
            } else if (countdownText != null) {
                String nextText = secondsLeft + "秒后";
                // Layout runs again only when the text length changes, such as the first tick from
                // empty to "3秒后", because the width of the text sets its left edge.
                boolean needLayout = countdownText.getText().length() != nextText.length();
                countdownText.setText(nextText);
                if (needLayout) {
                    layoutCountdown(getWidth(), getHeight());
                }

                --secondsLeft;
                scheduleCountdown();
            } else {
                // Without a countdown text view the chain stops instead of ticking invisibly.
                cancelCountdown();
            }
        }
    }

    private WebView webView;

    private RollingTextView bannerText;
    private View imageView;
    private View downloadButton;

    private View topImage;
    private View logoView;

    private ConfirmView confirmView;

    /**
     * contentType picks the onLayout branch for the content. Invalid also tells clearContent that
     * there is nothing to clear.
     */
    private ContentType contentType = ContentType.Invalid;

    private void init() {
    }

    /**
     * 构造方法.
     */
    public AdBannerView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The banner has no onMeasure of its own, so every child is placed directly from these
        // bounds or from its current size.
        int w = r - l;
        int h = b - t;
        int x = 0, y = 0;

        // The logo keeps whatever size it already has, for example the bitmap size that loadImage
        // gives it, and is pinned to the bottom-right corner.
        if (logoView != null) {
            int logoW = logoView.getWidth();
            int logoH = logoView.getHeight();
            logoView.layout(w - logoW, h - logoH, w, h);
        }

        // The confirm overlay and the top image both span the whole banner. Which one appears on
        // top depends on the order they were added, not on this layout order.
        if (confirmView != null) {
            confirmView.layout(0, 0, w, h);
        }

        if (topImage != null) {
            topImage.layout(x, y, w, h);
        }

        if (contentType.equals(ContentType.WebView)) {
            webView.layout(x, y, w, h);
        } else if (contentType.equals(ContentType.ImageView)) {
            imageView.layout(x, y, w, h);
        } else if (contentType.equals(ContentType.ImageTextView)) {
            // sx starts as the wide gap for text with no icon. It shrinks to the small gap when an
            // icon frame already provides space on the left.
            int sx = dipToPx(BannerDimen.BigSpaceXDp.value);

            if (imageView != null) {
                int imgvFrameSize = dipToPx(BannerDimen.IconFrameSizeDp.value);
                int imgvIconSize = dipToPx(BannerDimen.IconImgSizeDp.value);
                // At a density of 1 and a height of 50, py=(50-36)/2=7 and px=(50-36)/2=7. The
                // icon then sits at (7,7)-(43,43), and the text starts after x=50.
                int py = (h - y - imgvIconSize) / 2;
                int px = (imgvFrameSize - imgvIconSize) / 2;
                imageView.layout(x + px, y + py, x + px + imgvIconSize, y + py + imgvIconSize);
                x = imageView.getRight() + px;
                sx = dipToPx(BannerDimen.SmallSpaceXDp.value);
            }

            if (downloadButton != null) {
                int btnHeight = dipToPx(BannerDimen.BtnHeightDp.value);
                // With the standard 50dp height and a 50dp button, py is 0 and the button fills
                // the right-hand 50dp column.
                int py = (h - y - btnHeight) / 2;
                downloadButton.layout(w - dipToPx(BannerDimen.BtnWidthDp.value), y + py, w, h - py);
                // w shrinks to the button's left edge, so the text ends before the button.
                w = downloadButton.getLeft();
            }

            if (bannerText != null) {
                // The rolling text fills the space between the icon frame and the button, minus sx
                // on each side.
                bannerText.layout(x + sx, y, w - sx, h);
            }
        }
    }

    /**
     * 创建网页显示控件.
     *
     * @return 网页显示控件
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected WebView createWebView() {
        WebView w = new WebView(getContext());

        // JavaScript is enabled for the ad page, which is why the lint warning is suppressed.
        w.getSettings().setJavaScriptEnabled(true);
        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true keeps link navigation inside
                // the banner, instead of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }
        });

        return w;
    }

    protected View createDownloadButton() {
        ImageButton imgvBtn = new ImageButton(getContext());
        imgvBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The button image is loaded from the packaged image named appx_download.
        loadImage(imgvBtn, "appx_download");
        return imgvBtn;
    }

    /**
     * 清空Banner显示内容.
     */
    public void clearContent() {
        // A banner that is already Invalid is left alone, so calling this twice does nothing the
        // second time.
        if (!contentType.equals(ContentType.Invalid)) {
            // removeAllViews also detaches the logo, but the logoView field is kept, while the
            // content fields below are cleared.
            removeAllViews();
            if (confirmView != null) {
                // The countdown is stopped before the overlay is dropped. Otherwise a pending tick
                // could still call dismiss(false) and report onClosed for content that is gone.
                confirmView.cancelCountdown();
            }

            contentType = ContentType.Invalid;

            webView = null;
            imageView = null;
            downloadButton = null;
            bannerText = null;
            topImage = null;
            confirmView = null;
        }
    }

    /**
     * 展现对应的网页，url或者可写html网页文本.
     *
     * @param urlOrStr 对应url或者静态html文本
     */
    public void showWebPage(String urlOrStr) {
        contentType = ContentType.WebView;

        webView = createWebView();
        addView(webView);

        // The "http" prefix also matches https, and those strings load as URLs. Any other string
        // is treated as HTML markup.
        if (urlOrStr.startsWith("http")) {
            webView.loadUrl(urlOrStr);
        } else {
            // loadData would read the text as URL-escaped, so "%" and "#" would break it.
            webView.loadDataWithBaseURL(null, urlOrStr, "text/html", "UTF-8", null);
        }
    }

    /**
     * 展现图片图框.
     * 
     * @param imgv 图片图框
     */
    public void showImage(View imgv) {
        // A null image leaves contentType and the children unchanged.
        if (imgv != null) {
            contentType = ContentType.ImageView;
            imageView = imgv;
            addView(imageView);
        }
    }

    /**
     * 展现图文滚动.
     *
     * @param imgv 图片图框
     * @param titleText 标题文本
     * @param msgText 内容文本
     * @param downloadBtn 下载按钮
     * @param downloadOperation 下载按钮操作句柄
     */
    public void showImageText(View imgv, String titleText, String msgText,
                                      View downloadBtn, OnClickListener downloadOperation) {
        // The icon is optional in this mode. onLayout then starts the text at the left edge with
        // the wide gap.
        contentType = ContentType.ImageTextView;

        if (imgv != null) {
            imageView = imgv;
            addView(imageView);
        }

        // 滚动文字区域
        bannerText = new RollingTextView(getContext());
        bannerText.addText(titleText, BannerDimen.TitleFontSp.value, BannerDimen.TextTimeInterval.value);
        bannerText.addText(msgText, BannerDimen.MsgFontSp.value, BannerDimen.TextTimeInterval.value);
        // restart resets the rolling text to its first item. It begins moving once the view is
        // attached.
        bannerText.restart();
        addView(bannerText);

        // 下载按钮
        downloadButton = downloadBtn != null ? downloadBtn : createDownloadButton();
        addView(downloadButton);
        // The click handler goes on whichever button is used. A button supplied by the caller
        // keeps its own listener when none is given.
        if (downloadOperation != null) {
            downloadButton.setOnClickListener(downloadOperation);
        }
    }

    /**
     * 展现Logo悬浮图.
     *
     * @param logoViewParam logo控件
     */
    public void setLogo(View logoViewParam) {
        // The old logo is removed only while it still has a parent. Passing null clears the logo.
        if (logoView != null && logoView.getParent()!=null) {
            removeView(logoView);
        }
        logoView = logoViewParam;
        if (logoView!=null) {
            addView(logoView);
        }
    }

    /**
     * 设定内容上方的悬浮图.
     *
     * @param imgv 悬浮图控件
     */
    public void setTopImage(View imgv) {
        // The same replacement rule as setLogo applies, with null clearing the top image.
        if (topImage != null && topImage.getParent()!=null) {
            removeView(topImage);
        }
        topImage = imgv;
        if (topImage!=null) {
            // Added last, the top image draws above the content.
            addView(topImage);
        }
    }

    /**
     * 设置图文滚动条文本颜色.
     *
     * @param color 文本颜色
     */
    public void setBannerTextColor(int color) {
        // This has an effect only in image-text mode, after showImageText has created the text.
        if (bannerText != null) {
            bannerText.setTextColor(color);
        }
    }

    /**
     * 以进入动画的方式添加自身.
     *
     * @param adViewContainer 包括AdView在内的View容器
     * @param animateDir 进入动画方向
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void animateIn(ViewGroup adViewContainer,  AnimateDirection animateDir) {
        // The property animation classes used here need API 11 or higher. On older systems the
        // banner appears without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 收缩位移
            float shrink = 0.0f, width = getLayoutParams().width;
            if (width > 0) {
                shrink = (adViewContainer.getWidth() - width) / 2.0f;
            }
    
            if (animateDir.equals(AnimateDirection.ADDIR_RANDOM)) {
                // The random choice skips the constant at ordinal 0. seed%(n-1)+1 always lands on
                // one of the other n-1 directions.
                int seed = (int)(Math.random() * 77);
                seed %= AnimateDirection.values().length - 1;
                animateDir = AnimateDirection.values()[seed + 1];  // 忽略0
            }
    
            String propertyName;
            float startValue;
    
            if (animateDir.equals(AnimateDirection.ADDIR_FROM_RIGHT)) {
                propertyName = "translationX";
                startValue = adViewContainer.getWidth() - shrink;
            } else if (animateDir.equals(AnimateDirection.ADDIR_FROM_LEFT)) {
                propertyName = "translationX";
                startValue = shrink - adViewContainer.getWidth();
            } else if (animateDir.equals(AnimateDirection.ADDIR_FROM_UP)) {
                propertyName = "translationY";
                // Starts one banner height above the final position. The default branch, from
                // down, starts one below.
                startValue = dipToPx(BannerDimen.BannerHeightDp.value) * -1;
            } else {    // default to animate up
                propertyName = "translationY";
                startValue = dipToPx(BannerDimen.BannerHeightDp.value);
            }
    
            // The animator runs for views that appear in the container after the transition is
            // set, so this must be called before the banner is added.
            LayoutTransition transition = new LayoutTransition();
    
            transition.setAnimator(
                    LayoutTransition.APPEARING,
                    ObjectAnimator.ofFloat(this, propertyName, startValue, 0.0f)
                );
    
            // Both the enter slide and the other default transition animators last
            // AnimationTimeInterval milliseconds.
            transition.setDuration(BannerDimen.AnimationTimeInterval.value);
            adViewContainer.setLayoutTransition(transition);
        }
    }

    /**
     * 加载图片到图框.
     *
     * @param imgv 图片对应图框
     * @param imgName 打包资源名称
     */
    public void loadImage(ImageView imgv, String imgName) {
        // If nothing loads, or the view is null, the view is left as it was.
        Bitmap bmp = ImageLoader.loadBitmap(imgName, this, getResources());
        if (bmp != null && imgv != null) {
            imgv.setImageBitmap(bmp);

            // if the view has not been layout, set the image's size as the view's size
            if (imgv.getWidth() <= 0 || imgv.getHeight() <= 0) {
                // An image view that has not been laid out gets the bitmap's size, so code that
                // reads its width and height, such as logo placement in onLayout, has real
                // numbers.
                imgv.layout(0, 0, bmp.getWidth(), bmp.getHeight());
            }
        }
    }

    /**
     * 强制使用标准Banner高度.
     *
     * @param params 布局参数，其中尺寸自动调整
     */
    @Override
    public void setLayoutParams(LayoutParams params) {
        // 强制使用标准尺寸
        params.height = dipToPx(BannerDimen.BannerHeightDp.value);
        // Only WRAP_CONTENT is replaced by the standard width. MATCH_PARENT and exact widths are
        // kept, while the height is always overridden. The passed params object itself is changed.
        if (params.width == LayoutParams.WRAP_CONTENT) {
            params.width = dipToPx(BannerDimen.BannerWidthDp.value);
        }
        super.setLayoutParams(params);
    }

    /**
     * 辅助转像素.
     */
    private int dipToPx(int dip) {
        float  px = DisplayUtils.dpToPx(dip, getContext());
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 50dp at density
        // 2.75 is 137.5, which becomes 138.
        return (int) (0.5f + px);
    }

    /**
     * 计算Banner矩形的大小.
     *
     * @param container 父容器
     * @param matchParentWidth 横向匹配父容器
     * @return Banner矩形
     */
    public static Rect computeBannerRect(ViewGroup container, boolean matchParentWidth) {
        // The rect always starts at the origin, so only right and bottom carry the size.
        Rect rect = new Rect(0, 0, 0, 0);

        // At density 3 without matching the parent, the rect is 960x150. With matchParentWidth the
        // container's current width is used, which is 0 before it is laid out.
        float width = matchParentWidth ? container.getWidth() :
                DisplayUtils.dpToPx(BannerDimen.BannerWidthDp.value, container.getContext());
        float height = DisplayUtils.dpToPx(BannerDimen.BannerHeightDp.value, container.getContext());
        rect.right = (int)(width + 0.5);
        rect.bottom = (int)(height + 0.5);

        return rect;
    }

    /**
     * Banner布局状态变化的回调.
     */
    public interface BannerListener {
        /**
         * Banner关闭的回调.
         */
        void onClosed();

        /**
         * Banner的布局状态变化回调，包括显示，消失，与父容器关联和取消关联.
         *
         * @param isAttached 显示状态 true布局
         */
        void onAttachChanged(boolean isAttached);
    }

    /**
     * Banner布局状态监听句柄.
     */
    public BannerListener listener;

    /**
     * Attached状态变化回调.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The flag makes the listener hear each real state change once, even if the framework
        // calls this again without a matching detach.
        if (!attached) {
            attached = true;

            if (listener != null) {
                listener.onAttachChanged(attached);
            }
        }
    }

    /**
     * Attached状态变化回调.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (attached) {
            attached = false;

            if (listener != null) {
                listener.onAttachChanged(attached);
            }
        }
    }

    /**
     * 激活销毁Banner.
     *
     * @param isCancel 是否取消，非取消（即确认）将触发Banner关闭回调
     */
    protected void dismiss(boolean isCancel) {
        // The overlay is removed in both cases. Only a confirmation, with isCancel false, reaches
        // onClosed.
        hideConfirm();
        if (!isCancel && listener != null) {
            listener.onClosed();
        }
    }

    /**
     * 当前是否显示.
     */
    public boolean attached = false;

    /**
     * 显示遮盖层.
     */
    public void showConfirm(String confirmBtnImgName, boolean shouldCountdown) {
        // The overlay is built once and reused, so a later call with another image name keeps the
        // first image.
        if (confirmView == null) {
            confirmView = new ConfirmView(getContext());
            confirmView.init(confirmBtnImgName);
        }

        // applyMode runs on every call, so showing the overlay again restarts the countdown or
        // switches its mode.
        confirmView.applyMode(shouldCountdown);

        if (confirmView.getParent() == null) {
            addView(confirmView);
            // An explicit layout gives the overlay full-banner bounds at once, without waiting for
            // the next layout pass.
            confirmView.layout(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * 隐藏遮盖层.
     */
    private void hideConfirm() {
        // hideConfirm keeps the overlay object, so a later showConfirm reuses it.
        if (confirmView != null && confirmView.getParent() != null) {
            removeView(confirmView);
        }
    }
}
