/*
 * A surface view that composites rows of slot bitmaps from a Board into an off-screen page bitmap,
 * then copies it, scaled, onto the surface. The constructor links itself into the FrameLoop and
 * its simulation, loads a font, becomes the activity's content view and calls setOrientation. That
 * call computes the screen metrics and allocates the three RGB_565 buffers, and must run before
 * any drawing. drawRange walks rows up to a limit, drawing each visible slot's image (or a curtain
 * transition for the curl page) and its annotated text through drawFurigana. renderPage,
 * renderBackPages and captureThumbnail fill pageBitmap, and drawDisplay presents it; the front and
 * back page indices mark cached rows that drawRange may start from and that releasePage hands back
 * to the board.
 */
package com.cyrodor.android.graphics;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyrodor.text.TextBlock;
import com.cyrodor.android.debug.DebugLog;

import java.io.ByteArrayOutputStream;

public final class PageView extends SurfaceView {
    
    // main components
    public FrameLoop controller;
    Activity activity;
    public SurfaceHolder holder;
    
    // rendering data
    private Board pageSource;
    /**
     * Every render composes into pageBitmap; frontBitmap and backBitmap only receive full copies
     * of it in renderPage.
     */
    Bitmap pageBitmap;
    Bitmap frontBitmap;
    Bitmap backBitmap;
    Canvas pageCanvas;
    Canvas frontCanvas;
    Canvas backCanvas;
    
    /**
     * Static and shared by all instances: the page's long side in 480x320 base units, kept between
     * 480 and 568 by updateMetrics.
     */
    public static int viewWidth = 480;
    /**
     * Half the width beyond 480; for example, a viewWidth of 568 gives 44.
     */
    public static int sideMargin = 0;
    
    /**
     * The last dpi computed for each orientation. Both start at 0, and hasDensityChanged compares
     * them.
     */
    static private int portraitDpi = 0, landscapeDpi = 0;
    int dpi;
    
    int longSide;
    int shortSide;
    
    int pageWidth;
    int pageHeight;
    int screenWidth;
    int screenHeight;
    
    float offsetX;
    float offsetY;
    
    /**
     * scale maps base page units to screen pixels, and inverseScale is its reciprocal, used for
     * touch mapping.
     */
    float scale = 1.0f;
    float inverseScale = 1.0f;
    
    Rect screenRect = new Rect();
    Rect pageRect = new Rect();
    
    /**
     * 1 when the short screen side limits the scale (centering along the long side), 2 when the
     * long side does.
     */
    int layoutMode = 1;
    
    Paint pagePaint = new Paint();
    Paint bitmapPaint = new Paint();
    Paint fillPaint = new Paint();
    Paint textPaint = new Paint();
    Paint overlayPaint = new Paint();
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    Rect curtainRect = new Rect();
    
    Typeface typeface = null;
    
    /**
     * -1 means no page is cached on that side; renderPage sets these and releasePage clears them.
     */
    private int backPage = -1;
    private int frontPage = -1;
    
    /**
     * Both bounds are inclusive in drawRange. The default -1..-1 excludes no row at index 0 or
     * above.
     */
    private int skipStart = -1;
    private int skipEnd = -1;
    
    /**
     * Row whose image is drawn through drawCurtain instead of its slot rectangle; -1 means none.
     */
    int curlPage = -1;
    float curlProgress = 0;
    /**
     * Selects the drawCurtain pattern: 1 windows, 2 blinds, 3 smooth, 4 slash, and any other value
     * plain shrinking strips.
     */
    private int curtainType = 3;
    /**
     * Compared against slot column ids in drawRange to choose which slot gets half-width clipping.
     */
    public int focusedLine = -1;
    
    // text rendering
    TextBlock textReader = new TextBlock();
    
    public Tween pageMarks = null;
    public Animation visibilityFilter = null;
    
    /**
     * Blur radii grow from 4 to 20; a shadowLevel of n applies the first n filters in turn.
     */
    private BlurMaskFilter[] shadowFilters = {
                new BlurMaskFilter (4.0f, Blur.NORMAL),
                new BlurMaskFilter (8.0f, Blur.NORMAL),
                new BlurMaskFilter (12.0f, Blur.NORMAL),
                new BlurMaskFilter (16.0f, Blur.NORMAL),
                new BlurMaskFilter (20.0f, Blur.NORMAL) };
    
    private int shadowLevel = 0;
    /**
     * Guards the shared textReader, whose position the text loops depend on.
     */
    private boolean isDrawingText = false;
    
    public PageView(Activity activity, FrameLoop controller, Board board) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
        pageSource = board;
        
        // cross-link components
        this.controller.view = this;
        // The controller and its simulation call back into this view, so both links are set before
        // anything else runs.
        this.controller.simulation.effectHost = this;
        
        // prepare pigments
        pagePaint.setColor(Color.BLACK);
        pagePaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        overlayPaint.setAntiAlias(true);
        
        // configure font
        typeface = Typeface.createFromAsset(activity.getAssets(), "font/mplus-2m-regular.ttf");
        
        // attach to display and set basic parameters
        activity.setContentView(this);
        setOrientation((activity.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT) ? 0 : 1);
        
        holder = getHolder();
    }
    
    // draw card passing in stages
    private final void drawCurtain(Canvas canvas, Bitmap bitmap) {
        // round up required cells
        int cols = pageWidth / 32
                + ((pageWidth % 32 == 0) ? 0 : 1);
        // cols is pageWidth / 32 rounded up. For pageWidth 500 that gives 16 columns and a surplus
        // of 12, so strips are aligned to the right edge and the first strip spans x from -12 to
        // 20.
        float colCount = cols;
        int surplus = cols * 32 - pageWidth;
        float blockSize = 32;
        int rows = pageHeight / 32
                + ((pageHeight % 32 == 0) ? 0 : 1);
        float rowColCount = 32;
        
        // Strips are numbered 1..cols from left to right; stripRight is each strip's right edge.
        for (int i = 1; i <= cols; i++) {
            // calculate pass span
            int stripRight = (i * 32 - surplus);
            // ratio falls linearly from just under 3 at the first strip to exactly 1 at the last.
            // With 16 columns, the first strip gets 2.875, so strips on the left shrink faster as
            // progress rises.
            float ratio = 3 - ((2 * i) / colCount);
            float sizeProgress = curlProgress * ratio;
            // Width is 32 minus 32 times sizeProgress squared, truncated and then clamped to
            // 0..32. For example, progress 0.25 with ratio 2 gives sizeProgress 0.5 and a width of
            // 32 - 8 = 24.
            int stripWidth = 32
                    - (int) (blockSize * sizeProgress * sizeProgress);
            if (stripWidth < 0) {
                stripWidth = 0;
            } else if (stripWidth > 32) {
                stripWidth = 32;
            }
            
            switch (curtainType) {
            case 1: // windows
                for (int j = 0; j < rows; j++) {
                    int cellHeight = 32
                            - (int) (rowColCount * sizeProgress * sizeProgress);
                    // Each cell shrinks symmetrically inside its 32 px row; cellInset is half the
                    // lost height.
                    int cellInset = (32 - cellHeight) / 2;
                    int cellTop = cellInset + j * 32;
                    
                    // draw card
                    curtainRect.set(stripRight - stripWidth, cellTop, stripRight, cellTop
                            + cellHeight);
                    // Source and destination rectangles are the same, so bitmap pixels land at
                    // their own coordinates without scaling.
                    canvas.drawBitmap(bitmap, curtainRect, curtainRect, bitmapPaint);
                }
                break;
            
            case 2: // blinds
                for (int j = 0; j < rows; j++) {
                    // The eased value p + p(1.1 - p) does not depend on the strip. At p = 0.5 it
                    // is 0.8, so cellHeight is 32 - 25 = 7 and the inset is 12.
                    int cellHeight = 32
                            - (int) (rowColCount * (curlProgress + curlProgress * (1.1f - curlProgress)));
                    int cellInset = (32 - cellHeight) / 2;
                    int cellTop = cellInset + j * 32;
                    
                    // draw card
                    curtainRect.set(stripRight - cellHeight - cellInset, cellTop, stripRight
                            - cellInset, cellTop + cellHeight);
                    canvas.drawBitmap(bitmap, curtainRect, curtainRect, bitmapPaint);
                }
                break;
            
            case 3: // smooth
                // calc strip width
                int size = 32
                        - (int) ((curlProgress + curlProgress * (1.1f - curlProgress)) * blockSize);
                if (size < 0) {
                    size = 0;
                } else if (size > 32) {
                    size = 32;
                }
                
                // draw card
                curtainRect.set(stripRight - size, 0, stripRight, pageHeight);
                canvas.drawBitmap(bitmap, curtainRect, curtainRect, bitmapPaint);
                break;
            
            case 4: // slash
                // calc slash x position
                int xpos = pageWidth
                        - (int) (pageWidth * (curlProgress + curlProgress * (1.1f - curlProgress)));
                if (xpos < 0) {
                    xpos = 0;
                } else if (xpos > pageWidth) {
                    xpos = pageWidth;
                }
                
                // draw card
                curtainRect.set(pageWidth - xpos, 0, pageWidth, pageHeight);
                canvas.drawBitmap(bitmap, curtainRect, curtainRect, bitmapPaint);
                break;
            
            default:
                // draw card
                curtainRect.set(stripRight - stripWidth, 0, stripRight, pageHeight);
                canvas.drawBitmap(bitmap, curtainRect, curtainRect, bitmapPaint);
                break;
            }
        }
    }
    
    // draw furigana to canvas at offset
    private final void drawFurigana(Canvas canvas, Furigana text, int x, int y) {
        
        // prevent re-entry
        if (!isDrawingText) {
            // Set before any early return and cleared on both exits, so a nested call while text
            // is drawing does nothing.
            isDrawingText = true;
            
            textReader.reset();
            if (text.text == null) {
                // The flag must be cleared before this early exit, or every later call would be
                // skipped.
                isDrawingText = false;
                return;
            }
            textReader.setText(text.text);
            
            // resolve initial position
            float left = text.originX + x;
            // drawText takes a baseline, so the origin is moved down by textSize - 1. For example,
            // originY 0, y 10 and textSize 20 give a baseline of 29.
            int py = text.originY + y + text.textSize - 1;
            // Line pitch: glyph height plus the extra spacing. Each line's baseline is py plus its
            // index times this.
            int spacing = text.textSize + text.spacing;
            
            // setup rendering
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(text.textSize);
            
            boolean hasAnnotations = text.hasTexts();
            
            // resolve glyph widths
            float halfWidth = (float) Math.ceil(text.textSize / 2.0);
            float fullWidth = halfWidth * 2;
            
            // render shadow if bold is set
            if (text.isBold) {
                textPaint.setColor(Color.BLACK);
                textPaint.setStrokeWidth(3);
                textPaint.setStyle(Style.FILL_AND_STROKE);
                textReader.moveToFirstLine();
                
                int py2 = 0;
                do {
                    py2 = py + textReader.getLineIndex() * spacing;
                    // Each line is drawn once per active blur filter, with growing radius. With
                    // shadowLevel 0 the bold halo draws nothing.
                    for (int i = 0; i < shadowLevel; ++i) {
                        String line = textReader.getLine();
                        textPaint.setMaskFilter(shadowFilters[i]);
                        float px = left;
                        
                        for (int j = 0, size = line.length(); j < size; ++j) {
                            // Characters are drawn one at a time so each can use the fixed advance
                            // computed above.
                            canvas.drawText(line.substring(j, j + 1), px, py2,
                                    textPaint);
                            px += (line.codePointAt(j) > 255) ? fullWidth
                                    : halfWidth;
                        }
                    }
                } while (textReader.moveToNextLine());
                
                // Cleared so the outline and body passes below are not blurred.
                textPaint.setMaskFilter(null);
            }
            
            // resolve text color
            int color = text.color | 0xFF000000;
            
            // render outline and body line by line
            textReader.moveToFirstLine();
            // Counted from 1, separately from the reader's line index, to match the 1-based line
            // numbers passed to textAt; j supplies the 0-based offset.
            int lineNum = 0;
            do {
                ++lineNum;
                String line = textReader.getLine();
                int py2 = py + textReader.getLineIndex() * spacing;
                // Baseline for annotations, one full width above the text baseline plus 3 px. For
                // textSize 20 and py2 29, this gives 12.
                int py3 = py2 - ((int) fullWidth) + 3;
                float px = left;
                
                // draw outline
                textPaint.setColor(Color.BLACK);
                textPaint.setStrokeWidth(3);
                textPaint.setStyle(Style.STROKE);
                
                for (int j = 0, size = line.length(); j < size; ++j) {
                    canvas.drawText(line.substring(j, j + 1), px, py2, textPaint);
                    if (text.hasShadow) {
                        // The shadow is a second outline offset 1 px right and down.
                        canvas.drawText(line.substring(j, j + 1), px + 1, py2 + 1,
                                textPaint);
                    }
                    float gap = (line.codePointAt(j) > 255) ? fullWidth : halfWidth;
 
                    if (hasAnnotations) {
                        // Annotations are drawn at size 10 and centered on the character, assuming
                        // 10 px per annotation character. A 1-character annotation over a 20 px
                        // gap is shifted 5 px; a 3-character one is shifted -5 px and overhangs.
                        // The size is restored afterward.
                        textPaint.setTextSize(10);
                        // textAt is a linear scan, so each character costs one pass over all
                        // annotations.
                        String glyph = text.textAt(lineNum, j);
                        if (glyph != null) {
                            canvas.drawText(glyph, px
                                    + (gap - (glyph.length() * 10)) / 2f, py3, textPaint);
                        }
                        textPaint.setTextSize(text.textSize);
                    }
                    px += gap;
                }
                
                // draw text body
                textPaint.setColor(color);
                textPaint.setStrokeWidth(1);
                textPaint.setStyle(Style.FILL);
                
                px = left;
                for (int j = 0, size = line.length(); j < size; ++j) {
                    canvas.drawText(line.substring(j, j + 1), px, py2, textPaint);
                    float gap = (line.codePointAt(j) > 255) ? fullWidth : halfWidth;
                    
                    if (hasAnnotations) {
                        textPaint.setTextSize(10);
                        String glyph = text.textAt(lineNum, j);
                        if (glyph != null) {
                            canvas.drawText(glyph, px
                                    + (gap - (glyph.length() * 10)) / 2f, py3, textPaint);
                        }
                        textPaint.setTextSize(text.textSize);
                    }
                    px += gap;
                }
            } while (textReader.moveToNextLine());
            
            isDrawingText = false;
        }
    }
    
    public final void setShadowBlurLevel(int level) {
        // Clamped to 0..5. For example, a level of 3 applies the first three blur filters.
        if (level < 0) {
            shadowLevel = 0;
        } else if (level > shadowFilters.length) {
            shadowLevel = shadowFilters.length;
        } else {
            shadowLevel = level;
        }
    }
    
    public static boolean hasDensityChanged() {
        // False while both values are still 0, or when both orientations produced the same scaled
        // dpi.
        return portraitDpi != landscapeDpi;
    }
    
    // update display metrics
    private final void updateMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Raw pixel sizes in the current orientation; the long and short sides below make the math
        // independent of orientation.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        if (screenHeight > screenWidth) {
            longSide = screenHeight;
            shortSide = screenWidth;
        } else {
            longSide = screenWidth;
            shortSide = screenHeight;
        }
        
        // resolve screen ratio and dpi
        float a = longSide / 480.0f;
        float b = shortSide / 320.0f;
        float ai = 480.0f / longSide;
        float bi = 320.0f / shortSide;
        if (a < b) {
            layoutMode = 2;
            scale = a;
            inverseScale = ai;
        } else {
            layoutMode = 1;
            scale = b;
            inverseScale = bi;
        }
        // The dpi is scaled with the page; drawDisplay sets it as canvas density.
        dpi = Math.round(metrics.densityDpi * scale);
        
        // calc view width and side margin
        viewWidth = Math
                .round((longSide - (shortSide * 1.5f)) * inverseScale)
                + 480;
        if (viewWidth > 568) {
            viewWidth = 568;
        } else if (viewWidth < 480) {
            viewWidth = 480;
        }
        sideMargin = (viewWidth - 480) / 2;
    }
    
    // convert screen x-coordinate to page
    final int toPageX(float x) {
        // Reverses the placement set in setOrientation. The cast truncates toward zero, so a point
        // just left of the page (for example -0.5) maps to 0, which isWithinPage accepts.
        return (int) ((x - offsetX) * inverseScale);
    }
    
    // convert screen y-coordinate to page
    final int toPageY(float y) {
        return (int) ((y - offsetY) * inverseScale);
    }
    
    public final boolean isWithinPage(int x, int y) {
        return (x >= 0 && y >= 0 && x <= pageWidth && y <= pageHeight);
    }
    
    public final Bitmap renderPage(boolean front, int targetPage, int pageLimit) {
        // remember rendered page and pick its buffer
        Canvas canvas;
        Bitmap buffer;
        if (front) {
            // The index is recorded before rendering; it lets later drawRange calls start from
            // this row and tells releasePage which row to reset.
            frontPage = targetPage;
            canvas = frontCanvas;
            buffer = frontBitmap;
        } else {
            backPage = targetPage;
            canvas = backCanvas;
            buffer = backBitmap;
        }
        
        // render up to the lower of both bounds
        if (targetPage > pageLimit) {
            drawRange(pageCanvas, 0, pageLimit);
        } else {
            drawRange(pageCanvas, 0, targetPage);
        }
        
        bitmapPaint.setAlpha(255);
        canvas.drawRGB(0, 0, 0);
        canvas.drawBitmap(pageBitmap, 0, 0, bitmapPaint);
        
        // The returned bitmap is the shared buffer for that side, so the next renderPage for the
        // same side overwrites it.
        return buffer;
    }
    
    // value: 0 for portrait, otherwise landscape
    public final void setOrientation(int value) {
        // Cached rows are handed back before the buffers are replaced, and the metrics are
        // recomputed before the page dimensions are derived from viewWidth.
        releasePage(false);
        releasePage(true);
        updateMetrics();
        
        // set page dimensions
        if (value == 0) {
            // Portrait makes the page 320 wide and viewWidth tall, and records the dpi for that
            // orientation.
            pageWidth = 320;
            pageHeight = viewWidth;
            portraitDpi = dpi;
        } else {
            pageWidth = viewWidth;
            pageHeight = 320;
            landscapeDpi = dpi;
        }
        
        float a;
        offsetX = 0;
        offsetY = 0;
        switch (layoutMode) {
        case 1:
            // Centers the scaled page along the long side using integer division. For 1280x720
            // (scale 2.25, viewWidth 568), a = (1280 - 1278) / 2 = 1.
            a = (longSide - Math.round(viewWidth * scale)) / 2;
            if (value == 0) {
                offsetY = a;
            } else {
                offsetX = a;
            }
            break;
        
        case 2:
            // In mode 2 the page is centered across the short side instead.
            a = (shortSide - Math.round(320.0f * scale)) / 2;
            if (value == 0) {
                offsetX = a;
            } else {
                offsetY = a;
            }
        }
        
        // set placement parameters
        screenRect.set((int) offsetX, (int) offsetY, (int) offsetX
                + Math.round(pageWidth * scale), (int) offsetY
                + Math.round(pageHeight * scale));
        pageRect.set(0, 0, pageWidth, pageHeight);
        
        // set page bitmap and canvas
        pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        pageCanvas = new Canvas(pageBitmap);
        
        // set back bitmap and canvas
        backBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        backCanvas = new Canvas(backBitmap);
        
        // set front bitmap and canvas
        frontBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        frontCanvas = new Canvas(frontBitmap);
    }
    
    public final void setCurl(int page, float progress) {
        curlPage = page;
        // drawRange sends this row's image through drawCurtain; drawCurtain's easing reads
        // curlProgress.
        curlProgress = progress;
    }
    
    public final void setSkipRange(int start, int end) {
        this.skipStart = start;
        this.skipEnd = end;
    }
    
    final void drawRange(final Canvas canvas, final int start, final int limit) {
        // One try covers the whole pass: an exception is logged and the rest of the range is
        // abandoned, leaving the canvas partly drawn.
        try {
            // clear page
            canvas.drawRGB(0, 0, 0);
            
            // set default opacity
            bitmapPaint.setAlpha(255);
            
            // resolve first page
            int pageNum = start;
            // The front page is checked first. If a cached index lies strictly between start and
            // limit, drawing begins there and earlier rows are not drawn. For example, with start
            // 0, limit 10 and frontPage 4, rows 4..9 are drawn.
            if (isPageReady(true, start, limit)) {
                pageNum = frontPage;
            } else if (isPageReady(false, start, limit)) {
                pageNum = backPage;
            }
            
            // cache row properties
            final int colCount = pageSource.slotsPerRow;
            
            // render view range
            for (; pageNum < limit; ++pageNum) {
                
                // skip entry if in skip range
                if (pageNum >= skipStart && pageNum <= skipEnd) {
                    continue;
                }
                
                // resolve filter bounds
                boolean visibilityFilterActive = visibilityFilter != null && visibilityFilter.isCurrent(pageNum);
                
                // resolve mark coordinates
                int sx = 0;
                int sy = 0;
                // The marks offset shifts every slot bitmap and text block in this row, but not
                // curtain or tint drawing.
                if (pageMarks != null && pageMarks.isFrameInRange(pageNum)) {
                    sx = pageMarks.currentX();
                    sy = pageMarks.currentY();
                }
                
                // cache row data
                Row row = pageSource.getRow(pageNum);
                int pageAlpha = row.alpha;
                
                // skip if alpha is zero
                if (!visibilityFilterActive && (!row.isReady() || pageAlpha <= 0)) {
                    continue;
                }
                
                // set alpha
                bitmapPaint.setAlpha(pageAlpha);
                
                // write row column data
                for (int colId = 0; colId < colCount; ++colId) {
                    
                    // cache slot data
                    Slot slot = row.getSlot(colId);
                    boolean draw = slot.dirty;
                    if (visibilityFilterActive) {
                        draw = visibilityFilter.isFrameVisible(colId);
                    }
                    if (draw) {
                        // A tinted slot fills the entire page rectangle, covering everything drawn
                        // before it, and gets no image or text.
                        if (slot.tinted) {
                            fillPaint.setColor(slot.color);
                            canvas.drawRect(pageRect, fillPaint);
                        } else {
                            // resolve draw position
                            int destinationX = slot.x;
                            int destinationY = slot.y;
                            int destinationWidth = slot.width;
                            int destinationHeight = slot.height;
                            
                            // draw textured quad
                            Bitmap image = slot.image.bitmap;
                            // A slot without an image still gets its text drawn below.
                            if (image != null) {
                                
                                // draw card if selected
                                if (pageNum == curlPage) {
                                    // The curtain uses the image's own coordinates, ignoring the
                                    // slot position and marks offset.
                                    drawCurtain(canvas, image);
                                } else {
                                    // set source and destination bounds
                                    srcRect.set(0, 0, destinationWidth, destinationHeight);
                                    dstRect.set(destinationX + sx, destinationY + sy,
                                            destinationWidth + destinationX + sx,
                                            destinationHeight + destinationY + sy);
                                    
                                    if (pageNum == frontPage || pageNum == backPage) {
                                        // Only cached pages are clipped to the page size. For
                                        // example, a 600 px wide slot on a 568 px page copies 568
                                        // px and moves the destination's right edge to match.
                                        if (srcRect.right > pageWidth) {
                                            srcRect.right = pageWidth;
                                            dstRect.right = dstRect.left + pageWidth;
                                        }
                                        if (srcRect.bottom > pageHeight) {
                                            srcRect.bottom = pageHeight;
                                            dstRect.bottom = dstRect.top + pageHeight;
                                        }
                                    }
                                    
                                    // resolve curl-mode text clip
                                    if (row.element != null && row.element.locked && colId == focusedLine) {
                                        
                                        // Only half of the focused slot is copied: the left half
                                        // when the element's target is active, otherwise the right
                                        // half. For a 320 px slot, that is source x 0..160 or
                                        // 160..320.
                                        if (row.element.target.active) {
                                            // set section to copy
                                            srcRect.set(srcRect.left, srcRect.top,
                                                    srcRect.right - srcRect.width() / 2,
                                                    srcRect.bottom);
                                            dstRect.set(dstRect.left, dstRect.top,
                                                    dstRect.right - dstRect.width() / 2,
                                                    dstRect.bottom);
                                        } else {
                                            // set section to copy
                                            srcRect.set(srcRect.left + srcRect.width() / 2,
                                                    srcRect.top, srcRect.right,
                                                    srcRect.bottom);
                                            dstRect.set(dstRect.left + dstRect.width() / 2,
                                                    dstRect.top, dstRect.right,
                                                    dstRect.bottom);
                                        }
                                    }
                                    
                                    // draw slot bitmap
                                    canvas.drawBitmap(image, srcRect, dstRect, bitmapPaint);
                                }
                            }
                            
                            // draw furigana
                            if (slot.style.text != null) {
                                // The text is placed at the same shifted position as the slot
                                // bitmap.
                                drawFurigana(canvas, slot.style, destinationX
                                        + sx, destinationY + sy);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // write to log
            DebugLog.logExceptionDetail("VIEW", "renderWorker#drawBitmap", e);
        }
    }
    
    // hand a cached page back to the board
    public final void releasePage(boolean front) {
        // The board resets the row, and the index returns to -1, so a repeated call does nothing.
        if (front) {
            if (frontPage != -1) {
                pageSource.resetRow(frontPage);
                frontPage = -1;
            }
        } else if (backPage != -1) {
            pageSource.resetRow(backPage);
            backPage = -1;
        }
    }
    
    public final boolean isPageReady(boolean front, int start, int limit) {
        int pageNum = front ? frontPage : backPage;
        // Both bounds are exclusive. A value of -1 means no page is cached, and it fails whenever
        // start is 0 or more.
        return (pageNum > start && pageNum < limit && pageNum != curlPage && pageSource
                .isRowIdle(pageNum));
    }
    
    public final void refresh() {
        // Composition must finish before presentation, or the surface would show the previous
        // pageBitmap.
        renderBackPages();
        drawDisplay();
    }
    
    public final void drawDisplay() {
        Canvas canvas = holder.lockCanvas();
        // lockCanvas returns null while the surface is unavailable; nothing is drawn or posted
        // then.
        if (canvas == null) {
            return;
        }
        
        try {
            // clear canvas
            canvas.drawRGB(0, 0, 0);
            
            // sync density with screen
            canvas.setDensity(dpi);
            
            // set drawing area and position
            canvas.clipRect(screenRect);
            
            // draw page bitmap to DC
            canvas.drawBitmap(pageBitmap, offsetX, offsetY, pagePaint);
        } catch (Exception e) {
            
            // write to log
            DebugLog.logExceptionDetail("VIEW", "renderWorker#drawDisplay", e);
        } finally {
            // Posting in finally keeps the surface unlocked even if drawing failed.
            holder.unlockCanvasAndPost(canvas);
        }
    }
    
    final void renderBackPages() {
        // Composes every row from 0 to the board's columns count into pageBitmap; cached pages can
        // shorten this through drawRange's start logic.
        drawRange(pageCanvas, 0, pageSource.columns);
    }
    
    public final boolean isSurfaceReady() {
        // Probes the surface by locking it and immediately posting the canvas unchanged.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return false;
        }
        
        holder.unlockCanvasAndPost(canvas);
        return true;
    }
    
    public final void clearCurl() {
        curlPage = -1;
        curlProgress = 0;
    }
    
    public final byte[] captureThumbnail(boolean front, int targetPage, int pageLimit,
            int dimensions, int rectX, int rectY, String path) {
        
        // render page
        Bitmap page = renderPage(front, targetPage, pageLimit);
        Bitmap buffer = Bitmap.createBitmap(dimensions, dimensions,
                Bitmap.Config.RGB_565);
        
        // load thumbnail image
        Bitmap thumbnail = ImageCache.loadBitmap(path, false, false);
        
        Rect src = new Rect();
        Rect dst = new Rect(0, 0, dimensions, dimensions);
        
        // A 320x320 square is cut from the page: vertically at rectY in portrait, horizontally at
        // rectX in landscape. It is then scaled to dimensions x dimensions.
        if (pageWidth < pageHeight) {
            // copy portrait section
            src.set(0, rectY, 320, rectY + 320);
        } else {
            // copy landscape section
            src.set(rectX, 0, rectX + 320, 320);
        }
        Canvas canvas = new Canvas(buffer);
        
        canvas.drawBitmap(page, src, dst, overlayPaint);
        // The loaded overlay is drawn at the origin without scaling, over the cropped page.
        canvas.drawBitmap(thumbnail, 0, 0, overlayPaint);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 100 and returned as bytes; nothing is written to path.
        buffer.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
    
    public final void setCurtainType(int type) {
        this.curtainType = type;
    }
}
