/*
 * Lets Unity start either the camera or a content picker for one image, then turns the returned
 * picture into PNG bytes that Unity reads from static fields. Pick resets the shared state and
 * starts the chooser with request code IMAGE_PICKER_ACTIVITY. The host activity must pass that
 * result to PickResult, which decodes the image, shrinks it so its longer side fits maxSize,
 * compresses it and sets done to 1. All state is static, so a second Pick made before the first
 * result arrives resets the fields for both.
 */
package com.ixderia.Picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImagePicker
{
    /**
     * The request code given to startActivityForResult, which the host activity matches to send
     * the result to PickResult.
     */
    public static final int IMAGE_PICKER_ACTIVITY = 31;

    /**
     * done is 0 while a pick is pending and 1 once PickResult has set data, whether or not an
     * image arrived. data stays empty on cancel or failure.
     */
    public static volatile int done = 0;
    /**
     * Holds the PNG bytes of the last successful pick, and is replaced with a new empty array at
     * the start of both Pick and PickResult.
     */
    public static byte[] data = new byte[0];
    private static int maxSize = 1024;
    /**
     * Tells PickResult whether to read a bitmap from the extras (camera) or decode a content URI
     * (picker).
     */
    static boolean camera = false;

    public static void Pick(boolean cam, int size)
    {
        // Reset before launching so that a poller never sees the previous pick's flag or bytes.
        done = 0;
        data = new byte[0];
        maxSize = size;
        camera = cam;

        if (camera)
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            UnityPlayer.currentActivity.startActivityForResult(takePictureIntent, IMAGE_PICKER_ACTIVITY);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Limits the chooser to image MIME types.
            intent.setType("image/*");
            UnityPlayer.currentActivity.startActivityForResult(intent, IMAGE_PICKER_ACTIVITY);
        }
    }
    public static boolean PickResult(int resultCode, Intent intent)
    {
        Bitmap bitmap = null;
        data = new byte[0];

        // A cancel or any other result code skips decoding and falls through to done = 1 with data
        // left empty.
        if (resultCode == Activity.RESULT_OK)
        {
            if (camera)
            {
                Bundle extras = intent.getExtras();
                bitmap = (Bitmap) extras.get("data");
            }
            else
            {
                Uri imageUri = intent.getData();
                // The stream is closed automatically, and any exception is swallowed, so bitmap
                // stays null and the method returns false.
                try (InputStream stream = UnityPlayer.currentActivity.getContentResolver().openInputStream(imageUri))
                {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
                catch (Exception e)
                {
                }
            }

            if (bitmap != null)
            {
                Bitmap bmp;
                if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)
                {
                    // With maxSize 1024, a 4000x3000 image gives a ratio of 1.333, which yields
                    // 1024x768; a 3000x4000 image yields 768x1024.
                    float ratio = bitmap.getWidth() * 1.0f / bitmap.getHeight();
                    int realWidth, realHeight;
                    if (ratio > 1)
                    {
                        realWidth = maxSize;
                        realHeight = (int)(realWidth / ratio);
                    }
                    else
                    {
                        realHeight = maxSize;
                        realWidth = (int)(realHeight * ratio);
                    }

                    // Scaling runs without filtering, and the full-size original is recycled at
                    // once to free its pixels.
                    bmp = Bitmap.createScaledBitmap(bitmap, realWidth, realHeight, false);
                    bitmap.recycle();
                }
                else
                {
                    bmp = bitmap;
                }

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
                data = bs.toByteArray();

                bmp.recycle();

                // done is written after data, and done is volatile, so a reader that sees 1 also
                // sees the final bytes.
                done = 1;
                return true;
            }
        }

        done = 1;
        return false;
    }
}
