package me.solvadex.togoto.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Keeps a place's picture serializable by holding it as PNG bytes, the form the database stores.
 * Null bytes mean no picture. The decoded bitmap is kept, since callers ask for it on every save,
 * export and grid row.
 */
public class SerializableBitmap implements Serializable {
    private byte[] bytes;
    private transient Bitmap bitmap;

    public SerializableBitmap() {
    }

    public SerializableBitmap(byte[] bytes) {
        this.bytes = bytes;
    }

    public SerializableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        }
    }

    public Bitmap getBitmap() {
        if (bitmap == null && bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }

    public byte[] getAsByteArray() {
        return bytes;
    }
}
