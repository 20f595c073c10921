/*
 * Robolectric tests for AdBannerView. Each test builds an activity whose content is a FrameLayout,
 * adds the banner to it and runs the main looper so that layout and posted work happen. It then
 * checks the children, their bounds, the loaded web content, the animators and the callbacks the
 * banner reports. setUp gives every test a fresh banner and a listener that logs closes and attach
 * changes, in order, into events.
 */
package com.baidu.appx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.appx.ad.AdConfig.AnimateDirection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdBannerViewTest {
    private Activity activity;
    private FrameLayout container;
    private AdBannerView banner;
    /**
     * Holds strings such as "attached true" or "closed"; JUnit makes a new instance per test, so
     * the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the content view gets
        // real sizes once the looper runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        banner = new AdBannerView(activity);
        // The banner rewrites these params to its standard size: the width becomes 320 and the
        // height 50, as layoutParamsTakeTheStandardSize checks. The bounds checks below rely on
        // that size.
        banner.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.listener = new AdBannerView.BannerListener() {
            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onAttachChanged(boolean isAttached) {
                events.add("attached " + isAttached);
            }
        };
    }

    /**
     * Idling after addView lets the attach callback, measure and layout run before any test reads
     * bounds.
     */
    private void addBanner() {
        container.addView(banner);
        ShadowLooper.idleMainLooper();
    }

    /**
     * requestLayout only schedules a pass, and idling performs it, so content shown after attach
     * gets its bounds.
     */
    private void relayout() {
        banner.requestLayout();
        ShadowLooper.idleMainLooper();
    }

    /**
     * These are bounds in pixels, relative to the parent.
     */
    private static Rect bounds(View v) {
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /**
     * loadImage is expected to set the packaged appx_download bitmap and size the view to it.
     */
    private ImageView packagedImage() {
        ImageView imgv = new ImageView(activity);
        banner.loadImage(imgv, "appx_download");
        return imgv;
    }

    /**
     * This is the id compared with the resource id that Robolectric records on decoded bitmaps.
     */
    private int downloadImageId() {
        return activity.getResources().getIdentifier("appx_download", "drawable", activity.getPackageName());
    }

    @Test
    public void webBannerLoadsUrlOrInlineHtmlAndKeepsNavigation() {
        // A URL is loaded as a URL. The second half checks that inline markup goes through
        // loadDataWithBaseURL and leaves no loaded URL.
        banner.showWebPage("https://example.com/ad");
        addBanner();
        WebView web = (WebView) banner.getChildAt(0);
        assertEquals("https://example.com/ad", shadowOf(web).getLastLoadedUrl());
        // The WebViewClient returns true and loads the new URL in the same view, so the banner
        // keeps following links itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/next"));
        assertEquals("http://example.com/next", shadowOf(web).getLastLoadedUrl());

        // clearContent runs first so that the inline WebView is child 0 again.
        banner.clearContent();
        // The percent sign, hash and non-ASCII text check that the markup reaches the view
        // unchanged.
        banner.showWebPage("<b>100% ad #1 广告</b>");
        WebView inline = (WebView) banner.getChildAt(0);
        assertEquals("<b>100% ad #1 广告</b>", shadowOf(inline).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(inline).getLastLoadedUrl());
    }

    @Test
    public void imageBannerFillsTheBannerAndNullShowsNothing() {
        // showImage(null) must neither add a child nor throw.
        banner.showImage(null);
        addBanner();
        assertEquals(0, banner.getChildCount());

        ImageView imgv = new ImageView(activity);
        banner.showImage(imgv);
        relayout();
        // At the default density 1 dp is 1 px, so the image fills the whole 320 x 50 banner.
        assertEquals(new Rect(0, 0, 320, 50), bounds(imgv));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void imageTextPlacesIconRollingTextAndDownloadButton() {
        ImageView icon = new ImageView(activity);
        boolean[] clicked = {false};
        // With a null fourth argument the button is expected to show the packaged appx_download
        // image, as checked below.
        banner.showImageText(icon, "title", "message", null, v -> clicked[0] = true);
        banner.setBannerTextColor(Color.RED);
        addBanner();

        // 640 x 100 px at xhdpi: the icon centred in a 50 dp frame, the button at the right
        assertEquals(new Rect(0, 0, 640, 100), bounds(banner));
        // The 72 px icon is centred in a 50 dp = 100 px frame: (100 - 72) / 2 = 14 px on each
        // side.
        assertEquals(new Rect(14, 14, 86, 86), bounds(icon));
        RollingTextView text = (RollingTextView) banner.getChildAt(1);
        // The text runs from 104 to 536, leaving 4 px after the icon frame, which ends at 100, and
        // 4 px before the button at 540.
        assertEquals(new Rect(104, 0, 536, 100), bounds(text));
        RollingTextViewTest.Recorder drawn = RollingTextViewTest.Recorder.of(text);
        // Only the title is drawn on the first page, in the colour set after showImageText.
        assertEquals(List.of("title"), drawn.lines);
        assertEquals(Color.RED, drawn.color);
        ImageButton button = (ImageButton) banner.getChildAt(2);
        // The button is a 100 px square at the right end: 640 - 100 = 540.
        assertEquals(new Rect(540, 0, 640, 100), bounds(button));

        Bitmap shown = ((BitmapDrawable) button.getDrawable()).getBitmap();
        assertEquals(downloadImageId(), shadowOf(shown).getCreatedFromResId());
        button.performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void clearContentRemovesWhatIsShownForNewContent() {
        // A null icon, an extra view and a top image all count as content, and clearContent must
        // remove every one of them.
        banner.showImageText(null, "title", null, new View(activity), null);
        banner.setTopImage(new View(activity));
        addBanner();
        banner.clearContent();
        assertEquals(0, banner.getChildCount());

        ImageView imgv = new ImageView(activity);
        banner.showImage(imgv);
        // New content starts again at index 0 with nothing left over.
        assertEquals(1, banner.getChildCount());
        assertSame(imgv, banner.getChildAt(0));
    }

    @Test
    public void logoSitsBottomRightAndReplacesTheEarlierOne() {
        banner.showImage(new ImageView(activity));
        ImageView first = packagedImage();
        banner.setLogo(first);
        ImageView logo = packagedImage();
        banner.setLogo(logo);
        addBanner();

        // Setting a second logo detaches the first instead of stacking them.
        assertNull(first.getParent());
        // loadImage sizes the logo to its 48 px bitmap, and the logo is laid out flush with the
        // bottom-right corner of the 320 x 50 banner.
        assertEquals(new Rect(320 - 48, 50 - 48, 320, 50), bounds(logo));
    }

    @Test
    public void topImageFloatsOverTheWholeBannerAndReplacesTheEarlierOne() {
        View first = new View(activity);
        banner.setTopImage(first);
        banner.showImage(new ImageView(activity));
        View top = new View(activity);
        banner.setTopImage(top);
        addBanner();

        assertNull(first.getParent());
        // The top image stays the last child, so it draws over content shown after it was first
        // set.
        assertSame(top, banner.getChildAt(banner.getChildCount() - 1));
        assertEquals(new Rect(0, 0, 320, 50), bounds(top));
    }

    /**
     * Runs animateIn for one direction and reports the property of the APPEARING animator it
     * installs on the container. Fraction 0 gives that animator's start value.
     */
    private String appearing(AnimateDirection dir) {
        banner.animateIn(container, dir);
        ObjectAnimator anim = (ObjectAnimator) container.getLayoutTransition()
                .getAnimator(LayoutTransition.APPEARING);
        anim.setCurrentFraction(0f);
        return anim.getPropertyName() + " " + anim.getAnimatedValue();
    }

    @Test
    public void animateInSlidesInFromTheNamedSide() {
        // Idling first gives the container its laid-out width.
        ShadowLooper.idleMainLooper();
        float width = container.getWidth();
        // Left and right start one container width off screen; up and down start one banner
        // height, 50 px, away.
        assertEquals("translationX " + -width, appearing(AnimateDirection.ADDIR_FROM_LEFT));
        assertEquals("translationX " + width, appearing(AnimateDirection.ADDIR_FROM_RIGHT));
        assertEquals("translationY -50.0", appearing(AnimateDirection.ADDIR_FROM_UP));
        assertEquals("translationY 50.0", appearing(AnimateDirection.ADDIR_FROM_DOWN));
        Set<String> picked = new HashSet<>();
        // With 100 draws, missing one side is very unlikely. Exactly four distinct results show
        // that RANDOM maps only onto the four sides.
        for (int i = 0; i < 100; i++) {
            picked.add(appearing(AnimateDirection.ADDIR_RANDOM));
        }
        assertEquals(4, picked.size());
    }

    @Test
    public void loadImageShowsThePackagedImageAndIgnoresUnknownNames() {
        ImageView imgv = packagedImage();
        Bitmap bmp = ((BitmapDrawable) imgv.getDrawable()).getBitmap();
        assertEquals(downloadImageId(), shadowOf(bmp).getCreatedFromResId());
        // The view gets the bitmap's own size without being attached.
        assertEquals(new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), bounds(imgv));

        ImageView unknown = new ImageView(activity);
        // An unknown name leaves the view untouched, with no drawable and no size.
        banner.loadImage(unknown, "no_such_image");
        assertNull(unknown.getDrawable());
        assertEquals(0, unknown.getWidth());
    }

    @Test
    public void layoutParamsTakeTheStandardSize() {
        // The wrap-content width from setUp has been replaced by 320.
        assertEquals(320, banner.getLayoutParams().width);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10);
        banner.setLayoutParams(params);
        // A MATCH_PARENT width is kept, but any height is forced to 50.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(50, params.height);
        // With false the rect is the fixed 320 x 50. With true, after layout, it takes the
        // container's full width.
        assertEquals(new Rect(0, 0, 320, 50), AdBannerView.computeBannerRect(container, false));
        ShadowLooper.idleMainLooper();
        assertEquals(new Rect(0, 0, container.getWidth(), 50), AdBannerView.computeBannerRect(container, true));
    }

    @Test
    public void listenerHearsEachAttachAndDetachOnce() {
        // Each change is reported exactly once, even though idling runs more passes.
        addBanner();
        container.removeView(banner);
        assertEquals(List.of("attached true", "attached false"), events);
    }

    @Test
    public void confirmOverlayClosesOnTheImageAndCancelsOtherwise() {
        addBanner();
        // Even when no image matches the name, the confirm view is still created with a black
        // background.
        banner.showConfirm("no_such_image", false);
        View overlay = banner.getChildAt(0);
        View confirm = overlay.findViewById(0x3F01);
        assertEquals(Color.BLACK, ((ColorDrawable) confirm.getBackground()).getColor());
        // A click on the overlay outside the confirm view cancels it: the overlay goes but no
        // closed event is sent.
        overlay.performClick();
        assertNull(overlay.getParent());
        assertEquals(List.of("attached true"), events);

        banner.showConfirm("appx_download", false);
        // The same overlay object is reused for the next confirm.
        assertSame(overlay, banner.getChildAt(0));
        // Clicking the confirm view itself closes the banner, which reaches the listener as
        // closed.
        confirm.performClick();
        assertNull(overlay.getParent());
        assertEquals(List.of("attached true", "closed"), events);
    }

    @Test
    public void confirmCountdownClosesAfterThreeSecondsUnlessCanceled() {
        addBanner();
        banner.showConfirm("appx_download", true);
        ViewGroup overlay = (ViewGroup) banner.getChildAt(0);
        TextView cancel = (TextView) overlay.getChildAt(1);
        TextView countdown = (TextView) overlay.getChildAt(2);
        assertEquals("取消", cancel.getText().toString());
        // With the countdown on, a click on the overlay background does not dismiss it; only the
        // cancel text does.
        overlay.performClick();
        assertSame(banner, overlay.getParent());
        cancel.performClick();
        assertNull(overlay.getParent());
        // Five seconds pass after cancel with no closed event, so cancelling stops the countdown.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("attached true"), events);

        banner.showConfirm("appx_download", true);
        List<String> counts = new ArrayList<>();
        // Each step reads the label and then advances one second: 3, 2, 1, and the close fires
        // when the third second ends.
        for (int i = 0; i < 3; i++) {
            counts.add(countdown.getText().toString());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(List.of("3秒后", "2秒后", "1秒后"), counts);
        assertNull(overlay.getParent());
        assertEquals(List.of("attached true", "closed"), events);
    }
}
