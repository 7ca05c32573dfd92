package me.solvadex.togoto.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Keeps a place's picture serializable by holding it as PNG bytes, the form the database stores.
 * Null bytes mean no picture.
 */
public class SerializableBitmap implements Serializable {
    private byte[] bytes;

    public SerializableBitmap() {
    }

    public SerializableBitmap(byte[] bytes) {
        this.bytes = bytes;
    }

    public SerializableBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        }
    }

    public Bitmap getBitmap() {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public byte[] getAsByteArray() {
        return bytes;
    }
}
