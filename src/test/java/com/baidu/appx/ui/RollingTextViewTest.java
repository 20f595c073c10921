/*
 * Robolectric tests for RollingTextView, which shows wrapped text a page of lines at a time and
 * tells a listener each time it returns to the first item. Recorder is a Canvas that captures
 * drawText calls, so drawing the view into it reads the lines on screen now. AdBannerViewTest
 * reuses Recorder. Time advances in 10 ms looper steps so that timed work runs the way it does
 * between frames.
 */
package com.baidu.appx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RollingTextViewTest {
    /** Records the text lines a view draws, with the colour and size of their paint. */
    static class Recorder extends Canvas {
        /**
         * Only the last paint's colour and size are kept, so the tests assume that all lines share
         * one paint.
         */
        final List<String> lines = new ArrayList<>();
        int color;
        float textSize;

        static Recorder of(View view) {
            Recorder canvas = new Recorder();
            // draw needs the view to be laid out first, otherwise it has no size to draw into.
            view.draw(canvas);
            return canvas;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            lines.add(text);
            color = paint.getColor();
            textSize = paint.getTextSize();
        }
    }

    private FrameLayout container;
    private RollingTextView view;
    /**
     * Gets one value per return from the last item to the first.
     */
    private final List<Integer> loops = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        view = new RollingTextView(activity);
        view.listener = loops::add;
    }

    private void attach(int width) {
        // The height is fixed at 60 px, and the width given here is what the text wraps to.
        container.addView(view, new FrameLayout.LayoutParams(width, 60));
        ShadowLooper.idleMainLooper();
    }

    private List<String> after(int ms) {
        // idleMainLooper moves the clock first, then runs what is due: step like frames do
        for (int t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return Recorder.of(view).lines;
    }

    @Test
    public void rollsPagesThenItemsThenLoopsBackAndPausesWhileDetached() {
        // "one two" fills a page of two lines and "three" a second page. "four" is its own page,
        // and each page stays 1000 ms.
        view.addText("one\ntwo\nthree", 12, 1000);
        view.addText("four", 12, 1000);
        view.restart();
        view.setTextColor(Color.BLUE);
        attach(300);

        Recorder first = Recorder.of(view);
        assertEquals(List.of("one", "two"), first.lines);
        assertEquals(Color.BLUE, first.color);
        // Waiting 1200 ms, longer than the 1000 ms interval, moves exactly one page.
        assertEquals(List.of("three"), after(1200));
        assertEquals(List.of("four"), after(1200));
        assertEquals(List.of(), loops);
        assertEquals(List.of("one", "two"), after(1200));
        // The loop count reaches 1 only when the view wraps from the last item back to the first.
        assertEquals(List.of(1), loops);

        container.removeView(view);
        // Nothing advances while the view is detached, even for 10 s. After reattaching, rolling
        // resumes from the page it stopped on.
        assertEquals(List.of("one", "two"), after(10000));
        container.addView(view);
        assertEquals(List.of("three"), after(1200));
    }

    @Test
    public void textAddedAfterAttachAndLayoutIsWrappedAndRolls() {
        attach(300);
        // Text added once the view already has a width is wrapped at once, without a new layout
        // pass.
        view.addText("one\ntwo\nthree", 12, 1000);
        assertEquals(List.of("one", "two"), Recorder.of(view).lines);
        assertEquals(List.of("three"), after(1200));
    }

    @Test
    public void addTextRefusesNullAndDefaultsSizeAndInterval() {
        // null returns -1 and adds nothing, so the first real item gets index 0.
        assertEquals(-1, view.addText(null, 12, 1000));
        // Zero size and zero interval fall back to 10 sp and 5000 ms. With one item, the loop
        // arrives between 4990 and 5010 ms.
        assertEquals(0, view.addText("only", 0, 0));
        attach(300);

        Recorder drawn = Recorder.of(view);
        assertEquals(List.of("only"), drawn.lines);
        float density = view.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(10 * density, drawn.textSize, 0.01f);
        after(4990);
        assertEquals(List.of(), loops);
        after(20);
        assertEquals(List.of(1), loops);
    }

    @Test
    public void wrapsAtLineBreaksAndAtTheWidth() {
        // Ten lines per page puts every wrapped line on one page.
        view.lineCount = 10;
        // \n, \r\n and a lone \r each break a line, and the empty line between \r\n and \n is
        // kept.
        view.addText("a\nb\r\nc\rd\r\n\ne", 12, 1000);
        attach(300);
        assertEquals(List.of("a", "b", "c", "d", "", "e"), Recorder.of(view).lines);

        container.removeView(view);
        view = new RollingTextView(container.getContext());
        view.lineCount = 10;
        String text = "the quick brown fox jumps over the lazy dog, again and again and again";
        view.addText(text, 12, 1000);
        // At 30 px wide the text breaks inside words. Joining the lines gives the text back, so no
        // character, space included, is dropped or added.
        attach(30);
        Recorder drawn = Recorder.of(view);
        assertTrue(drawn.lines.size() > 1);
        assertEquals(text, String.join("", drawn.lines));
        TextPaint paint = new TextPaint();
        paint.setTextSize(drawn.textSize);
        // Every line but the last is the longest that fits: it measures under 32 px, and one more
        // character brings it to 32 or more.
        for (int i = 0; i + 1 < drawn.lines.size(); i++) {
            String line = drawn.lines.get(i);
            assertTrue(paint.measureText(line) < 32);
            assertTrue(paint.measureText(line + drawn.lines.get(i + 1).charAt(0)) >= 32);
        }
    }
}
