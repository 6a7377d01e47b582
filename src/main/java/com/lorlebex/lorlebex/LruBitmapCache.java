package com.lorlebex.lorlebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for ImageLoader, keyed by Volley's cache key and sized in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * Three screens of ARGB_8888 pixels, but never more than an eighth of the heap, since each
     * feed tab holds its own cache. For example, 1080 x 1920 gives about 24 MB.
     */
    public static int getCacheSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        long screenBytes = (long) displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        long heapShare = Runtime.getRuntime().maxMemory() / 8;
        return (int) Math.min(screenBytes * 3, heapShare);
    }
}
