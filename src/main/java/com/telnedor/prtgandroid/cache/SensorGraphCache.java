/*
 * Persists bitmaps as PNG in a size-limited least-recently-used disk cache in the app's cache
 * directory, with one stream per key. put writes through an editor and then commits or aborts it.
 * get reads a snapshot, decodes it and closes any snapshot it opened. Both swallow I/O failures,
 * so callers see only a null bitmap or a missing entry.
 */
package com.telnedor.prtgandroid.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SensorGraphCache {

  public static final int IO_BUFFER_SIZE = 8 * 1024;
  private DiskLruCache mCache;

  public SensorGraphCache(Context ctx) {
    try {
      // App version 1, one value per entry, and a limit of 1024*1024*20 bytes (20 MiB).
      mCache = DiskLruCache.open(new File(ctx.getCacheDir().getPath()), 1, 1, 1024 * 1024 *
          20);
    } catch (IOException fuck) {
      fuck.printStackTrace();
    }
  }

  private boolean writeBitmap(final Bitmap bitmap, final DiskLruCache.Editor edit) throws IOException {
    OutputStream out = null;

    boolean skipped = false;
    try {
      out = new BufferedOutputStream(edit.newOutputStream(0), IO_BUFFER_SIZE);
      // The result is true only when compress wrote the bitmap, and the stream is closed either
      // way.
      skipped = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
    } finally {
      if (out != null) {
        out.close();
      }
    }
    return skipped;
  }

  public Bitmap get(final String key) {
    DiskLruCache.Snapshot snapshot = null;
    Bitmap bitmap = null;

    try {
      snapshot = mCache.get(key);
      if (snapshot == null) {
        return null;
      }

      final InputStream in = snapshot.getInputStream(0);
      if (in != null) {
        final BufferedInputStream buff = new BufferedInputStream(in, IO_BUFFER_SIZE);
        // If decoding runs out of memory, the error is caught below and null is returned instead
        // of crashing.
        bitmap = BitmapFactory.decodeStream(buff);
      }
    } catch (final IOException fuck) {
      fuck.printStackTrace();
    } catch (OutOfMemoryError ignored) {
    } finally {
      if (snapshot != null) {
        snapshot.close();
      }
    }
    return bitmap;
  }

  public void put(String key, Bitmap bitmap) {
    if (bitmap == null) {
      return;
    }

    DiskLruCache.Editor edit = null;
    try {
      edit = mCache.edit(key);
      // A null editor means another edit of this key is still open, so this write is skipped.
      if (edit == null) {
        return;
      }

      boolean commited = writeBitmap(bitmap, edit);

      if (commited) {
        mCache.flush();
        edit.commit();
      } else {
        edit.abort();
      }
    } catch (final IOException fuck) {
      try {
        if (edit != null) {
          edit.abort();
        }
      } catch (IOException ignored) {

      }
    }
  }
}
