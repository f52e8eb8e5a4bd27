package com.dornetro.ImagePicker;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares files under the app's external files dir with the camera app as
 * content://authority/Name/path Uris, so that it can write the photo there.
 */
public class FileProvider extends ContentProvider {
    /**
     * 唯一的根目录：应用的外部文件目录（拍照图片存放处）
     */
    private static FileProviderPath getRoot(Context context) {
        // The root is rebuilt on every call rather than cached, so it always follows the context
        // passed in.
        return new FileProviderPath("external_files", context.getExternalFilesDir(null).getAbsolutePath());
    }

    /**
     * 获取文件的content Uri
     * @throws IllegalArgumentException 文件不在根目录下
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        FileProviderPath root = getRoot(context);
        String path = file.getAbsolutePath();
        // Requiring the separator after the root rejects the root itself and sibling directories
        // that share its prefix, e.g. root /x/files accepts /x/files/CameraTemp.jpg but rejects
        // /x/files2/CameraTemp.jpg.
        if (!path.startsWith(root.Path + File.separator)) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        // The part after the root is encoded with '/' kept, so /x/files/CameraTemp.jpg becomes
        // external_files/CameraTemp.jpg.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .encodedPath(root.Name + "/" + Uri.encode(path.substring(root.Path.length() + 1), "/")).build();
    }

    /**
     * 按根目录将Uri还原为文件并以mode打开
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        FileProviderPath root = getRoot(getContext());
        // getPath() returns the decoded path, so the relative part recovered below is the original
        // file name, not its encoded form.
        String prefix = "/" + root.Name + "/";
        if (!uri.getPath().startsWith(prefix)) {
            throw new FileNotFoundException("No root for " + uri);
        }
        File file = new File(root.Path, uri.getPath().substring(prefix.length()));
        // parseMode turns strings such as "r", "w" or "rw" into descriptor flags, so the caller's
        // mode decides whether the file can be written.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because the root is worked out on each request.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
