/*
 * Robolectric tests of the ImagePicker entry points, checked through the messages that
 * UnityPlayer.UnitySendMessage logs. Each test puts a fresh activity in
 * UnityPlayer.currentActivity, starts the picker that activity was asked to launch, and answers
 * its request with the helpers from ImagePickerExample. The expected messages read "Object.Method:
 * json": mCode "2" carries the picked path, "1" the thumbnail path, and "-1" an error.
 */
package com.dornetro.ImagePicker;

import static com.dornetro.ImagePicker.ImagePickerExample.answer;
import static com.dornetro.ImagePicker.ImagePickerExample.awaitMessages;
import static com.dornetro.ImagePicker.ImagePickerExample.request;
import static com.dornetro.ImagePicker.ImagePickerExample.startPicker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * The activity the plug-in is started from; its shadow records started activities and
     * broadcasts.
     */
    private Activity unity;
    /**
     * The external files directory, which is the FileProvider root and where test images are
     * written.
     */
    private String dir;

    @Before
    public void setUp() {
        // A new activity per test keeps the started-activity queue and broadcasts of one test out
        // of the next.
        unity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = unity;
        dir = unity.getExternalFilesDir(null).toString();
    }

    @Test
    public void albumPickOverLimitSendsPathThenThumbnail() throws Exception {
        // At 2100 wide the image is over the 2048 limit, so a thumbnail is expected after the
        // original path.
        File image = image("big.jpg", 2100, 50);
        ImagePicker.OpenImagePicker("Picker", "OnResult", "Album");
        answer(startPicker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        assertEquals(List.of(path("2", image.getPath()), path("1", dir + "/CameraMinTemp.jpg")), awaitMessages(2));
        Bitmap thumbnail = BitmapFactory.decodeFile(dir + "/CameraMinTemp.jpg");
        // The width is scaled to 2048 and the height in proportion: 50 × 2048 / 2100 = 48.76,
        // rounded to 49.
        assertEquals(2048, thumbnail.getWidth());
        assertEquals(49, thumbnail.getHeight());
    }

    @Test
    public void albumPickOfContentUriResolvesDataColumn() throws Exception {
        File image = image("small.jpg", 100, 80);
        // the device's media provider, with the one picked image
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new FileProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // The cursor has whatever columns the caller asks for and one row holding the
                // image path, so the picked Uri resolves to that file.
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] {image.getPath()});
                return cursor;
            }
        });
        ImagePicker.OpenImagePicker("Picker", "OnResult", "Album");
        // The query above ignores the Uri, so any id resolves to the same file.
        Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 17);
        answer(startPicker(), Activity.RESULT_OK, new Intent().setData(picked));

        // At 100 wide no scaling is needed, so both messages are expected to carry the original
        // path.
        assertEquals(List.of(path("2", image.getPath()), path("1", image.getPath())), awaitMessages(2));
    }

    @Test
    public void cancelledPickOrMissingDataSendsError() throws Exception {
        ImagePicker.OpenImagePicker("Picker", "OnResult", "Album");
        // A cancelled result and an OK result without data are expected to produce different error
        // texts, in this order.
        answer(startPicker(), Activity.RESULT_CANCELED, null);
        ImagePicker.OpenImagePicker("Picker", "OnResult", "Album");
        answer(startPicker(), Activity.RESULT_OK, null);

        assertEquals(List.of("Picker.OnResult: {\"mCode\":\"-1\",\"Error\":\"\u64cd\u4f5c\u5931\u8d25\"}",
                "Picker.OnResult: {\"mCode\":\"-1\",\"Error\":\"\u56fe\u7247\u83b7\u53d6\u5931\u8d25\"}"), awaitMessages(2));
    }

    @Test
    public void cameraPhotoWrittenThroughFileProviderSendsPathThenThumbnail() throws Exception {
        ImagePicker.OpenImagePicker("Picker", "OnResult", "Camera");
        ImagePicker picker = startPicker();
        Uri output = request(picker).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The expected output Uri is the root name plus CameraTemp.jpg, as built by getUriForFile.
        assertEquals("content://com.dornetro.ImagePicker.fileprovider/external_files/CameraTemp.jpg", output.toString());
        // Writing through the content resolver goes through FileProvider.openFile, which is how
        // the camera app would store the photo.
        try (OutputStream out = picker.getContentResolver().openOutputStream(output)) {
            Files.copy(image("big.jpg", 2100, 50).toPath(), out);
        }
        answer(picker, Activity.RESULT_OK, null);

        assertEquals(List.of(path("2", dir + "/CameraTemp.jpg"), path("1", dir + "/CameraMinTemp.jpg")), awaitMessages(2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void getUriForFileRejectsFileOutsideRoot() {
        // dir + "2" shares the root's prefix but is not inside it, so getUriForFile must throw.
        FileProvider.getUriForFile(unity, "com.dornetro.ImagePicker.fileprovider", new File(dir + "2", "CameraTemp.jpg"));
    }

    @Test
    public void zoomImageLeavesImagesUpTo2048AndNonImagesAndUnwritableThumbnails() throws Exception {
        // Exactly 2048 wide is not over the limit, so no thumbnail is made.
        assertFalse(ImagePicker.ZoomImage(image("edge.jpg", 2048, 10).getPath()));
        // A directory where the thumbnail file goes makes writing it fail, so an over-limit image
        // still gives false.
        assertTrue(new File(dir, "CameraMinTemp.jpg").mkdir());
        assertFalse(ImagePicker.ZoomImage(image("big.jpg", 2100, 50).getPath()));
        File text = new File(dir, "note.txt");
        Files.writeString(text.toPath(), "no image");
        // A text file cannot be decoded as an image, so false is expected.
        assertFalse(ImagePicker.ZoomImage(text.getPath()));
    }

    @Test
    public void saveImageGalleryWritesToDcimAlbumAndAsksForScan() throws Exception {
        assertTrue(ImagePicker.SaveImageGallery(image("photo.jpg", 100, 80).getPath(), "Shot", "Holiday"));

        // The copy is expected at DCIM/<album>/<name>.jpg under external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/Holiday/Shot.jpg");
        assertEquals(100, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        // The media scanner request is expected as the first broadcast, pointing at the copy's
        // file Uri.
        Intent scan = shadowOf(unity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
    }

    @Test
    public void saveBitmapWritesCameraTempToExternalStorageOrThrows() throws IOException {
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class).get();
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        File saved = new File(Environment.getExternalStorageDirectory(), "CameraTemp.jpg");
        // A directory at CameraTemp.jpg's path makes opening the output fail with
        // FileNotFoundException; deleting it lets the second save succeed.
        assertTrue(saved.mkdir());
        assertThrows(FileNotFoundException.class, () -> picker.SaveBitmap(bitmap));
        assertTrue(saved.delete());

        picker.SaveBitmap(bitmap);
        // A width of 30 after decoding shows the bitmap itself was written.
        assertEquals(30, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    /**
     * Writes a JPEG of the given size at quality 90 into dir, for tests that need a real image
     * file.
     */
    private File image(String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Builds the message expected for a path result sent to Picker.OnResult.
     */
    private static String path(String code, String path) {
        return "Picker.OnResult: {\"mCode\":\"" + code + "\",\"Path\":\"" + path + "\"}";
    }
}
