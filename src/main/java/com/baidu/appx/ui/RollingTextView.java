/*
 * Shows a list of text items, each wrapped to the view's width and displayed lineCount lines at a
 * time. A Handler waits for the current item's interval, then animates a 20-frame slide in which
 * the current lines move up and the following lines, or the next item, come in from below. Pages
 * within an item come first, then later items. After the last one it returns to the first item,
 * counts a loop and notifies LoopListener. The timer runs only while the view is attached, and
 * text is re-wrapped whenever the width changes.
 */
package com.baidu.appx.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;

import com.baidu.appx.util.DisplayUtils;

import java.util.ArrayList;

/**
 * 卷动滚动的文本View， 下方文本往上滚动，上方文本被覆盖.
 */
public class RollingTextView extends View {

    /**
     * 滚动回卷监听接口.
     */
    public interface LoopListener {
        /**
         * 当回卷时触发的回调接口.
         *
         * @param count 回卷次数
         */
        void onLoop(int count);
    }

    /**
     * onLoop receives the running loop count, which restart sets back to zero.
     */
    public LoopListener listener;

    /**
     * A slide takes framesPerItem frames frameDelayMs apart, about 200ms in all. Each frame moves
     * the text by height/20.
     */
    private final long frameDelayMs = 10;
    private final int framesPerItem = 20;

    /**
     * 封闭的列表项.
     */
    private class TextPage {
        /**
         * lines holds the wrapped lines. lineOffset is the index of the first line on the visible
         * page and always moves in steps of lineCount.
         */
        public ArrayList<String> lines = new ArrayList<String>();
        public int lineOffset = 0;
        public float textSize;
        public long intervalMs;
        public String text;

        public TextPage(String text, int fontSizeSp, int timeInterval) {
            // The sp size is converted to pixels once, when the page is created.
            this.textSize = DisplayUtils.spToPx(fontSizeSp, getContext());
            this.intervalMs = timeInterval;
            this.text = text;
        }

        public void clearLines() {
            lines.clear();
            lineOffset = 0;
        }

        /**
         * Lines are appended, so callers clear them before wrapping again. A "\r\n" pair counts as
         * one break because the "\n" that follows a "\r" adds no line.
         */
        public void wrapText(float maxWidth, Paint paint) {
            paint.setTextSize(textSize);

            float nextLineWidth = 0.0f;
            int start = 0;
            boolean hasReturnChar = false;
            for (int i = 0; i < text.length(); i++) {
                String ch = text.substring(i, i + 1);

                if (ch.equals("\r")) {                  // 换行 - Windows系中的换行
                    hasReturnChar = true;
                    lines.add(text.substring(start, i));
                    start = i + 1;
                    nextLineWidth = 0.0f;
                } else if (ch.equals("\n")) {           // 换行 - Linux系中的换行
                    if (!hasReturnChar) {
                        lines.add(text.substring(start, i));
                    }
                    hasReturnChar = false;
                    start = i + 1;
                    nextLineWidth = 0.0f;
                } else {                                // 自动换行
                    hasReturnChar = false;
                    float textWidth = paint.measureText(ch);
                    // Wrapping is greedy by character. With maxWidth 100 and characters 30px wide,
                    // widths run 30, 60, 90; then 90+30=120 reaches 102, so the fourth character
                    // starts a new line at width 30. The extra 2px is slack.
                    if (nextLineWidth + textWidth >= maxWidth + 2.0f) {
                        if (i >= start) {
                            lines.add(text.substring(start, i));
                            start = i;
                            nextLineWidth = textWidth;
                        }
                    } else {
                        nextLineWidth += textWidth;
                    }
                }
            }

            // Trailing text after the last break becomes the final line. Text that ends with a
            // newline adds no empty line.
            if (start < (text.length())) {
                lines.add(text.substring(start, text.length()));
            }
        }

        public void drawLines(Canvas canvas, Paint paint, float offsetY) {
            drawPage(lineOffset, canvas, paint, offsetY);
        }

        /**
         * This draws what slides in below the current page. With later lines, or with several
         * items (needNext), it draws the lines after the current page and returns false when none
         * exist, so onDraw draws the next item instead. A single item that spans several lines
         * wraps around to its first page.
         */
        public boolean drawLinesWithNext(Canvas canvas, Paint paint, float offsetY, boolean needNext) {
            boolean drawn = false;
            if (needNext || hasNextPage()) {
                drawn = drawPage(lineOffset + lineCount, canvas, paint, offsetY);
            } else if (lines.size() > 1) {
                drawn = drawPage(0, canvas, paint, offsetY);
            }
            return drawn;
        }

        public boolean drawPage(int lineIdx, Canvas canvas, Paint paint, float offsetY) {
            // An index past the end draws nothing and returns false.
            if (lines.size() > 0 && lineIdx < lines.size()) {
                paint.setTextSize(textSize);
                paint.setAntiAlias(true);

                int lineEnd = Math.min(lines.size(), lineIdx + lineCount);
                int lineNum = lineEnd - lineIdx;

                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                float fontHeight = (fontMetrics.descent - fontMetrics.ascent);
                // The spare height is split into lineNum+1 equal gaps. For example, a height of 50
                // with two lines of height 19 gives gaps of 4 and baselines at 23 and 46, each
                // raised by the descent.
                float gapBase = (getHeight() - lineNum * fontHeight) / (lineNum + 1);
                float yOffset = gapBase + fontHeight;

                for (int j = 0; j < lineNum; j++) {
                    float ty = yOffset * (j + 1) + offsetY - fontMetrics.descent;
                    canvas.drawText(lines.get(j + lineIdx), 0, ty, paint);
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * needsScrolling means the item has more lines than fit on one page.
         */
        public boolean needsScrolling() {
            return lines.size() > lineCount;
        }

        public boolean hasNextPage() {
            return (lineOffset + lineCount) < lines.size();
        }

        /**
         * Scrolling moves a whole page of lineCount lines, never a single line. It fails on the
         * last page, which lets advance move on to the next item.
         */
        public boolean scrollPage() {
            boolean scrolled = false;
            if (hasNextPage()) {
                lineOffset += lineCount;
                invalidate();
                scrolled = true;
            } else {
                scrolled = false;
            }
            return scrolled;
        }

        public void resetScroll() { lineOffset = 0; }
    }


    /**
     * 回卷的列表项.
     */
    private ArrayList<TextPage> items = new ArrayList<TextPage>(2);

    /**
     * 当前显示的项的索引.
     */
    private int itemIndex = 0;

    /**
     * 滚动显示的行数.
     */
    public int lineCount = 2;

    /**
     * 上次显示的宽度，用于检测尺寸变化时调整布局.
     */
    private float lastWidth = 0.0f;

    /**
     * 构造方法.
     *
     * @param context 上下文信息
     */
    public RollingTextView(Context context) {
        super(context);
        initBackground();
    }

    /**
     * 初始化View定制的背景.
     */
    private void initBackground() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * 当前已经通过attachToWindow挂接到Window，用于支持启动或者停止时的视觉动画.
     */
    private boolean attached = false;

    private Handler handler;

    private Runnable scrollTask;

    /**
     * 创建文本工作现场Handler用于调度文本的更新执行.
     */
    private void createHandler() {
        handler = new Handler();
        // The attached check keeps a tick that was already posted from scrolling a detached view.
        scrollTask = new Runnable() {
            @Override
            public void run() {
                if (attached) {
                    scrollStep();
                }
            }
        };
    }

    private void scheduleNext() {
        if (handler==null) {
            createHandler();
        }
        // With no item yet there is nothing to roll. The first addText while attached starts it.
        if (itemIndex < items.size()) {
            // Each wait uses the interval of the item shown at the moment of scheduling.
            handler.postDelayed(scrollTask, items.get(itemIndex).intervalMs);
        }
    }

    /**
     * The order is: the next page of this item, then the next item, then loop back to item 0. The
     * listener is notified after the next wait is already scheduled.
     */
    private void advance() {
        if (!tryScrollWithinItem()) {
            if (!tryNextItem()) {
                loopCount ++;
                reset();            // 回卷时重新开始
                scheduleNext();

                if (listener!=null) {
                    listener.onLoop(loopCount);
                }
            }
        }
    }

    /**
     * 显示与绘制的计数, 大于零表示正在滚动，等于零表示已经静止.
     */
    private int frameCount;

    private boolean isScrolling() {
        return frameCount > 0;
    }

    /**
     * One item whose lines all fit on one page has nothing to slide. Each interval then goes
     * straight to advance, which loops back and reports onLoop every time.
     */
    private boolean hasOverflow() {
        return (items.size() > 1) ||
               (items.size() > 0 && items.get(0).needsScrolling());
    }

    /**
     * Frames 1 to 19 redraw every 10ms. On frame 20 the count returns to 0 and advance switches
     * the page, so the next draw shows the new page at rest.
     */
    private void scrollStep() {
        if (!hasOverflow()) {
            // 不足以滚动
            advance();
        } else {
            frameCount ++;  // 由静态变为滚动

            if (frameCount >= framesPerItem) {
                frameCount = 0;
                advance();
            } else {
                invalidate();   // 触发滚动时的刷新
                handler.postDelayed(scrollTask, frameDelayMs);
            }
        }
    }

    private void showItem(int idx) {
        int maxItems = items.size();

        if (maxItems > 0) {
            // 超限的索引值置为有效值
            itemIndex = Math.min(Math.max(0, idx), maxItems-1);
            // 调度下次更新的延时
            scheduleNext();
            invalidate();   // 触发静止时的刷新
        }
    }

    /**
     * 根据当前页的行数 尝试滚屏.
     *
     * @return 是否页内滚屏成功
     */
    private boolean tryScrollWithinItem() {
        boolean scrolled = false;

        if (itemIndex < items.size()) {
            TextPage it = items.get(itemIndex);
            if (it.scrollPage()) {
                scheduleNext();
                scrolled = true;
            }
        }

        return scrolled;
    }

    /**
     * 尝试下一页.
     *
     * @return 是否翻页成功
     */
    private boolean tryNextItem() {
        boolean moved = false;

        if ((itemIndex + 1) < items.size()) {
            showItem(itemIndex + 1);
            moved = true;
        }

        return moved;
    }

    /**
     * 重置滚动回第一个item.
     */
    private void reset() {
        itemIndex = 0;
        for (TextPage it : items) {
            it.resetScroll();
        }
        invalidate();       // 重置后刷新
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!attached) {
            attached = true;

            // A view detached in the middle of a slide continues from the same frame. Otherwise it
            // waits a full interval.
            if (isScrolling()) {
                scrollStep();
            } else {
                scheduleNext();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            attached = false;
            // Only the pending post is removed. frameCount and itemIndex are kept so that
            // reattaching resumes from the same point.
            if (handler!=null && scrollTask!=null) {
                handler.removeCallbacks(scrollTask);
            }
        }
    }

    /**
     * 文字画布.
     */
    private TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    /**
     * 记录已经完成的回卷次数.
     */
    private int loopCount = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        // This is integer arithmetic. With a height of 50, frame 10 gives -25: the current page is
        // drawn 25px higher, and the incoming content starts 25px below the top. Frame 3 gives -7.
        float lastYOffset = -frameCount * getHeight() / framesPerItem;
        boolean scrolling = frameCount > 0, needNext = items.size() > 1;

        if (itemIndex < items.size()) {
            TextPage it = items.get(itemIndex);
            it.drawLines(canvas, textPaint, lastYOffset);
            // During a slide, anything from the current item that fills the lower slot stops the
            // next item from being drawn there too.
            if (scrolling) {
                scrolling = !it.drawLinesWithNext(
                        canvas, textPaint, lastYOffset + getHeight(), needNext);
            }
        }

        if (scrolling && needNext) {
            // The modulo wraps the last item to the first, so the slide that loops back already
            // shows item 0 coming in.
            int nextIdx = (itemIndex + 1) % items.size();
            TextPage it = items.get(nextIdx);
            it.drawPage(0, canvas, textPaint, lastYOffset + getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change in width re-wraps the text. Clearing the lines also resets every page to
        // its first page.
        if (w != lastWidth) {
            lastWidth = w;

            for (TextPage it : items) {
                it.clearLines();
                it.wrapText(lastWidth, textPaint);
            }
        }
    }

    /**
     * 添加滚动条目.
     *
     * @param text 条数据文本
     * @param fontSizeSp 文字大小 (单位SP)
     * @param timeInterval 展示该条目时间间隔（毫秒）
     * @return 错误代码
     */
    public int addText(String text, int fontSizeSp, int timeInterval) {
        int result = 0;

        // Null text is rejected with -1. Otherwise the result is 0, and sizes or intervals of zero
        // or less fall back to 10sp and 5000ms.
        if (text == null) {
            result = -1;
        } else {
            if (fontSizeSp <= 0) {
                fontSizeSp = 10;
            }
            if (timeInterval <= 0) {
                timeInterval = 5000;
            }

            TextPage page = new TextPage(text, fontSizeSp, timeInterval);
            // Once laid out, onSizeChanged re-wraps only when the width changes, so wrap now.
            // Before that, onSizeChanged wraps it with the rest.
            if (lastWidth > 0) {
                page.wrapText(lastWidth, textPaint);
            }
            items.add(page);
            // Adding the first item while attached starts the timer. Later items join the rotation
            // already running.
            if (attached && items.size() == 1) {
                showItem(0);
            }
        }

        return result;
    }

    /**
     * 关于该文本控件回卷重新开始.
     */
    public void restart() {
        // Resets the loop count and returns to the first page of the first item. A wait that is
        // already pending is not cancelled.
        loopCount = 0;
        reset();
    }

    /**
     * 设置文本颜色.
     *
     * @param color 文本颜色
     */
    public void setTextColor(int color) {
        // The color is set on the shared paint and shows on the view's next redraw.
        textPaint.setColor(color);
    }
}
