package com.dornetro.ImagePicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's start under Robolectric: does Unity's part, and the device's answers, on the image
 * given with -Dimage, and prints every message sent to Unity.
 *
 *   mvn test -Dtest=ImagePickerExample -Dimage=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerExample {
    @Test
    public void run() throws Exception {
        // Throws NullPointerException when -Dimage is not given.
        File image = new File(System.getProperty("image"));
        // Must be set before OpenImagePicker, which starts the picker from Unity's activity.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);

        ImagePicker.OpenImagePicker("ImagePicker", "OnPicked", "Album");
        answer(startPicker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A successful pick sends two messages: the picked path, then the thumbnail path.
        awaitMessages(2);
        // Clearing makes the next awaitMessages count from zero instead of finding these two at
        // once.
        ShadowLog.clear();

        ImagePicker.OpenImagePicker("ImagePicker", "OnPicked", "Camera");
        ImagePicker picker = startPicker();
        // the camera app writes the photo to the Uri it was handed
        Uri output = request(picker).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = picker.getContentResolver().openOutputStream(output)) {
            Files.copy(image.toPath(), out);
        }
        // No data here: the picker reads the photo from the output Uri it handed out.
        answer(picker, Activity.RESULT_OK, null);
        awaitMessages(2);

        ImagePicker.SaveImageGallery(image.getPath(), "ImagePickerExample", "ImagePicker");
        System.out.println("Gallery copy: " + new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DCIM + "/ImagePicker/ImagePickerExample.jpg"));
    }

    /** Starts the ImagePicker activity that OpenImagePicker asked Unity's activity for. */
    static ImagePicker startPicker() {
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        return Robolectric.buildActivity(ImagePicker.class, intent).setup().get();
    }

    /** The camera or gallery request that the picker started. */
    static Intent request(ImagePicker picker) {
        // Peek leaves the request in place, so answer can look it up again after a test already
        // has.
        return shadowOf(picker).peekNextStartedActivityForResult().intent;
    }

    /** Answers the picker's request as the device would. */
    static void answer(ImagePicker picker, int resultCode, Intent data) {
        shadowOf(picker).receiveResult(request(picker), resultCode, data);
    }

    /** Waits until Unity has been sent count messages, printing each as it arrives. */
    static List<String> awaitMessages(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // At most 600 polls of 50 ms, about 30 s; after that it returns whatever arrived, possibly
        // fewer than count.
        for (int wait = 0; wait < 600 && messages.size() < count; wait++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            for (ShadowLog.LogItem item : logs.subList(messages.size(), logs.size())) {
                System.out.println(item.msg);
                messages.add(item.msg);
            }
            Thread.sleep(50);
        }
        return messages;
    }
}
