/*
 * Loads image assets as Android Bitmaps through process-wide static caches, measures images, and
 * draws rounded button bitmaps. Each instance holds one bitmap plus the key it came from. load()
 * picks a caching route from the mode: modes marked plain keep raw bytes in byteCache and decode
 * again each time, modes marked highlight share decoded Bitmaps in bitmapCache, and other modes
 * read the asset every time. Image sizes are cached by id apart from the bitmaps, and the measure
 * calls all return one shared Bounds.
 */
package com.cyrodor.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.util.GameData;

import java.util.HashMap;

public final class ImageCache {
    private static GameData bitmapCache = new GameData(32);
    private static GameData byteCache = new GameData(32);
    /**
     * Mode sets filled by markHighlight; a mode in plainIds takes the byte route even if it is
     * also in highlightIds.
     */
    private static HashMap highlightIds = new HashMap();
    private static HashMap plainIds = new HashMap();
    private static Bounds sizeResult = new Bounds();
    static RectF tempRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    static Paint paint = new Paint();
    /**
     * The size caches outlive clearCaches, so dimensions stay known after bitmaps are dropped.
     */
    private static HashMap widthCache = new HashMap();
    private static HashMap heightCache = new HashMap();
    private String key;
    Bitmap bitmap;

    ImageCache() {
        clear();
    }

    /**
     * Checks bitmapCache first when shared, then byteCache when useCompressed, and otherwise reads
     * the asset. Bytes newly read for the compressed route go to byteCache, and the decoded Bitmap
     * is not kept; in other cases a shared load stores the Bitmap. Returns null when the asset
     * cannot be read.
     */
    static final Bitmap loadBitmap(String path, boolean useCompressed, boolean shared) {
        Bitmap bitmap = null;
        if (shared) {
            bitmap = (Bitmap) bitmapCache.get(path);
            if (bitmap != null) {
                return bitmap;
            }
        }
        byte[] rawData = null;
        boolean storeToByteCache = false;
        if (useCompressed) {
            rawData = (byte[]) byteCache.get(path);
            if (rawData == null) {
                storeToByteCache = true;
            }
        }
        if (rawData == null) {
            rawData = AssetDatabase.readAssetBytes(path);
        }
        if (rawData != null) {
            bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
            if (storeToByteCache) {
                byteCache.put(path, rawData);
            } else if (shared) {
                bitmapCache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    public final boolean matchesKey(String k) {
        // Matches by reference or by equals(); two nulls match, one null does not.
        return this.key == k || !(this.key == null || k == null || !this.key.equals(k));
    }

    final void clear() {
        this.key = null;
        this.bitmap = null;
    }

    final void load(String resId, int mode) {
        // Reference comparison, so an equal but distinct String still reloads.
        if (resId != this.key) {
            this.key = resId;
            boolean useCompressed = plainIds.containsKey(mode);
            // shared is true only when the byte route is off, so one load never fills both caches.
            this.bitmap = loadBitmap(resId, useCompressed, !useCompressed && highlightIds.containsKey(Integer.valueOf(mode)));
        }
    }

    /**
     * The result is the shared sizeResult and the next measure call overwrites it, so copy it
     * before measuring again. A missing image gives 0x0 and is not cached, so it is retried on
     * each call.
     */
    public static final Bounds measureImage(String resId) {
        if (widthCache.containsKey(resId)) {
            sizeResult.set(0, 0, ((Integer) widthCache.get(resId)).intValue(), ((Integer) heightCache.get(resId)).intValue());
        } else {
            Bitmap bm = loadBitmap(resId, false, true);
            if (bm == null) {
                sizeResult.set(0, 0, 0, 0);
            } else {
                int w = bm.getWidth();
                int h = bm.getHeight();
                sizeResult.set(0, 0, w, h);
                widthCache.put(resId, Integer.valueOf(w));
                heightCache.put(resId, Integer.valueOf(h));
            }
        }
        return sizeResult;
    }

    final void setBitmap(Object o) {
        // Clearing key makes the next load() of any id replace this bitmap.
        this.key = null;
        this.bitmap = (Bitmap) o;
    }

    final void setBytes(byte[] data, int mode) {
        clear();
        if (data != null) {
            this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    /**
     * Decodes the whole image just to read its size; nothing is cached.
     */
    public static final Bounds measureBytes(byte[] data) {
        if (data == null) {
            sizeResult.set(0, 0, 0, 0);
        } else {
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bm == null) {
                sizeResult.set(0, 0, 0, 0);
            } else {
                sizeResult.set(0, 0, bm.getWidth(), bm.getHeight());
            }
        }
        return sizeResult;
    }

    /**
     * Clears only the decoded and raw caches; the size caches and mode sets remain.
     */
    public static final void clearCaches() {
        bitmapCache.clear();
        byteCache.clear();
    }

    public static final void markHighlight(int mode, boolean isHighlight) {
        if (isHighlight) {
            highlightIds.put(mode, true);
        } else {
            plainIds.put(mode, true);
        }
    }

    @Override
    public final String toString() {
        // Returns the key, or "(w,h)" for a bitmap with no key such as one decoded from bytes, or
        // "" when the instance is empty.
        return this.key == null ? this.bitmap == null ? "" : "(" + this.bitmap.getWidth() + "," + this.bitmap.getHeight() + ")" : this.key;
    }

    public static final String describeBitmapCache() {
        return bitmapCache.toString();
    }

    public static final String describeByteCache() {
        return byteCache.toString();
    }

    final int getWidth() {
        return this.bitmap == null ? 0 : this.bitmap.getWidth();
    }

    final int getHeight() {
        return this.bitmap == null ? 0 : this.bitmap.getHeight();
    }

    /**
     * Draws a filled rounded rectangle with a stroked border and caches it under a key built from
     * the arguments, e.g. "R:80,40,1,0", so each size and flag mix is drawn once and then reused.
     */
    final void buildButton(int w, int h, boolean isNext, boolean enabled) {
        this.key = "R:" + w + "," + h + "," + (isNext ? 1 : 0) + "," + (enabled ? 1 : 0);
        this.bitmap = (Bitmap) bitmapCache.get(this.key);
        if (this.bitmap == null) {
            this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCache.put(this.key, this.bitmap);
            Canvas c = new Canvas(this.bitmap);
            paint.setAntiAlias(true);
            if (isNext) {
                paint.setColor(65433);
                // setAlpha must follow setColor, because setColor replaces the whole ARGB value,
                // alpha included.
                paint.setAlpha(170);
            } else {
                paint.setColor(1052688);
                paint.setAlpha(170);
            }
            paint.setStyle(Paint.Style.FILL);
            tempRect.set(0.0f, 0.0f, (float) w, (float) h);
            c.drawRoundRect(tempRect, 8.0f, 8.0f, paint);
            // The border is white when enabled and gray otherwise, drawn opaque over the fill.
            paint.setColor(enabled ? Color.WHITE : Color.GRAY);
            paint.setAlpha(255);
            paint.setStrokeWidth(3.0f);
            paint.setStyle(Paint.Style.STROKE);
            c.drawRoundRect(tempRect, 8.0f, 8.0f, paint);
        }
    }
}
