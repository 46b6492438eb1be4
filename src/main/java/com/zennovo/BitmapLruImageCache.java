/*
 * Volley's get and put map straight onto the LruCache by url. Because sizeOf returns byte counts,
 * a 4x3 ARGB_8888 bitmap counts 48 toward the limit, and the least recently used entries go first.
 */
package com.zennovo;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's in-memory image cache, holding at most maxSize bytes of bitmaps.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
