/*
 * Drives ImagePicker.Pick through a built activity and answers the gallery or camera request it
 * starts with a result, as the system would. Each test then checks the static done flag and
 * decodes the PNG bytes in ImagePicker.data to compare the picture's size. A gallery pick is
 * served from an in-memory PNG registered for a content URI, and a camera pick is answered with a
 * bitmap in the "data" extra.
 */
package com.ixderia.Picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.ixderia.caroline2.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private MyUnityPlayerActivity activity;

    @Before public void start() {
        // Pick takes no activity, yet its request is read back from this activity, so a fresh one
        // is set up before each test.
        activity = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get();
    }

    /** Answers the started pick with resultCode and result, as the system would. */
    private IntentForResult answer(int resultCode, Intent result) {
        // Runs anything posted to the main looper, so the pick's request has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        return started;
    }

    private static String size(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        return image.getWidth() + "x" + image.getHeight();
    }

    private String galleryPick(int width, int height, int maxSize) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/picked");
        // A one-element array lets the lambda record a value; -1 stays only if the picker never
        // opens the stream, and then the check below fails.
        int[] doneWhileReading = {-1};
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // Records the done flag at the moment the picture is read.
            doneWhileReading[0] = ImagePicker.done;
            return new ByteArrayInputStream(png.toByteArray());
        });
        ImagePicker.Pick(false, maxSize);
        IntentForResult started = answer(Activity.RESULT_OK, new Intent().setData(uri));
        // A poller must not see the pick done before data holds the picture.
        assertEquals(0, doneWhileReading[0]);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(ImagePicker.IMAGE_PICKER_ACTIVITY, started.requestCode);
        assertEquals(1, ImagePicker.done);
        return size(ImagePicker.data);
    }

    @Test public void galleryPickScalesTheLongerSide() throws IOException {
        // 300x200 with a limit of 150: the longer side, 300, becomes 150, and the other side
        // scales by the same half, to 100.
        assertEquals("150x100", galleryPick(300, 200, 150));
    }

    @Test public void smallImageKeepsItsSize() throws IOException {
        assertEquals("40x30", galleryPick(40, 30, 100));
    }

    @Test public void cameraThumbnailPortraitIsScaled() throws IOException {
        ImagePicker.Pick(true, 50);
        // Portrait 100x200 with a limit of 50: the height is the longer side, so it becomes 50 and
        // the width becomes 25.
        Bitmap thumbnail = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        IntentForResult started = answer(Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(1, ImagePicker.done);
        assertEquals("25x50", size(ImagePicker.data));
    }

    @Test public void cancelledPickIsDoneWithoutData() {
        ImagePicker.Pick(false, 100);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(1, ImagePicker.done);
        // A cancelled pick still sets done, and data is an empty array whose length can be read.
        assertEquals(0, ImagePicker.data.length);
    }
}
