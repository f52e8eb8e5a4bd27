/*
 * Lets Unity code take a photo or pick a gallery image and receive the resulting file path as a
 * JSON string through UnitySendMessage. OpenImagePicker stores the callback target and mode in
 * static fields, then launches this activity. Its onCreate immediately starts the camera or
 * gallery intent, and onActivityResult resolves the image path, finishes the activity and passes
 * the path to PickerResult on a background thread. PickerResult first reports the original path
 * with mCode 2, then reports a final path with mCode 1, which points to a downscaled copy when the
 * image exceeds 2048 pixels on a side. Failures are reported as mCode -1 with an Error field.
 * SaveImageGallery separately copies an image into a DCIM subfolder and registers it with the
 * media store.
 */
package com.dornetro.ImagePicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePicker extends Activity {
    public static final int CAMERA_CODE = 0;    //拍照完成回调
    public static final int ALBUM_CODE = 1;     //从相册选取回调
    /**
     * 相册选取的图片路径
     */
    public  static String AlbumPath;

    /**
     * Type
     */
    public enum Type{
        /**
         * Camera
         * 相机
         */
        Camera,

        /**
         * Album
         * 相册
         */
        Album
    };

    /**
     * 回调对象名
     */
    public static String ObjectName;

    /**
     * CallBack
     * 回调方法名
     */
    public static String CallBackName;

    /**
     * Picker
     * 类型
     */
    public static Type PickerType = Type.Camera;

    /**
     * 存放拍照后图片存放常量名
     *
     * FILE_NAME原图
     * FILE_MIN_NAME缩略图
     */
    public static final String FILE_NAME = "CameraTemp.jpg";
    /**
     * FILE_NAME is where the camera writes its photo, and FILE_MIN_NAME is where ZoomImage writes
     * the downscaled copy; both are fixed names in the app's external files directory, so each new
     * capture or downscale overwrites the previous file.
     */
    public static final String FILE_MIN_NAME = "CameraMinTemp.jpg";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //如果是相册，则从相册中取
        if(PickerType == Type.Album){
            //从本地相册中取
            Intent fromAlbumIntent = new Intent(Intent.ACTION_PICK, null);
            // No output file is given here; the gallery returns the chosen image as a URI in the
            // result Intent.
            fromAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
            startActivityForResult(fromAlbumIntent, ALBUM_CODE);
        }else{
            //启动拍照
            Intent fromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //将图片存放到本地
            File photoFile = new File(this.getExternalFilesDir(null), FILE_NAME);
            //文件存放路径
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                try {
                    //Android版本号大于等于7.0
                    Uri uri =FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",photoFile);
                    fromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
                catch (Exception ex){
                    // The exception message goes into the JSON as-is, and the activity closes
                    // without launching the camera.
                    String Result = "{\"mCode\":\"-1\",\"Error\":\""+ ex.getMessage() +"\"}";
                    UnitySendMessage(Result);
                    finish();
                    return;
                }

            }else {
                //Android版本号小于7.0
                fromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            // The camera's result Intent is not read; onActivityResult rebuilds the same FILE_NAME
            // path to find the photo.
            startActivityForResult(fromCameraIntent, CAMERA_CODE);
        }
    }

    /**
     * 拉起类型选择窗体
     *
     * @param _ObjectName 调用对象
     * @param _CallBackName 回调方法名
     * @param _type 需要显示的类型（Camera 相机，Album 相册）
     */
    public static void OpenImagePicker(String _ObjectName,String _CallBackName,String _type){
        ObjectName = _ObjectName;
        CallBackName = _CallBackName;
        // valueOf accepts only the exact strings "Camera" or "Album"; any other string throws
        // IllegalArgumentException before the activity starts, after the callback fields are
        // already overwritten.
        PickerType = ImagePicker.Type.valueOf(_type);
        //声明intent对象
        Intent intent = new Intent(UnityPlayer.currentActivity,ImagePicker.class);
        //启动activity
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * 缩放
     * @param path 路径
     * @return 压缩是否成功
     */
    public static boolean ZoomImage(String path){
        // Decodes the full-size image into memory; the result is null when the file is missing or
        // cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        if(bitmap == null){
            return false;
        }
        int realwidth = bitmap.getWidth();
        int realheight = bitmap.getHeight();
        //定义大于2048就进行缩放
        if (realwidth <= 2048 && realheight <= 2048) {
            return false;
        }
        // Dividing by the larger ratio brings both sides to at most 2048 while keeping the aspect
        // ratio, e.g. 4096x3072 gives ratios 2.0 and 1.5, scale 2.0, and a result of 2048x1536.
        float widthscale = realwidth / 2048f;
        float heightscale = realheight / 2048f;
        float scale = widthscale;
        if (widthscale < heightscale){
            scale = heightscale;
        }
        double nwidth = (double) realwidth / scale;
        double nheight = (double) realheight / scale;
        //压缩图片
        bitmap = zoomImage(bitmap,nwidth,nheight);
        FileOutputStream fOut = null;
        boolean result = true;
        // The output always goes to FILE_MIN_NAME under Unity's current activity, which must be
        // the same directory PickerResult uses to build minPath.
        String filepath = UnityPlayer.currentActivity.getExternalFilesDir(null).toString();
        try {
            File destDir = new File(filepath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            fOut = new FileOutputStream(filepath + "/" + FILE_MIN_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Quality 100 keeps full JPEG quality, so the file gets smaller only through the reduced
        // dimensions.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            // A flush or close failure makes the method return false, so PickerResult falls back
            // to reporting the original path.
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 自定义压缩方法
     * @param bgimage 原图
     * @param newWidth 图片新宽
     * @param newHeight 图片新高
     * @return 缩放后的图片
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
                                   double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的 matrix 对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
    }

    /**
     * 获取拉起相机或者相册后的结果
     * @param requestCode 1 相册 0相机
     * @param resultCode 结果是否取消
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from either the camera or the gallery is reported as mCode -1 with a fixed
        // error text.
        if(resultCode == RESULT_CANCELED) {
            String Result = "{\"mCode\":\"-1\",\"Error\":\"\u64cd\u4f5c\u5931\u8d25\"}";
            UnitySendMessage(Result);
            finish();
            return;
        }

       // 相册
        if(requestCode == ALBUM_CODE){
            if(data == null){
                String Result = "{\"mCode\":\"-1\",\"Error\":\"\u56fe\u7247\u83b7\u53d6\u5931\u8d25\"}";
                UnitySendMessage(Result);
                finish();
                return;
            }
            Uri uri = data.getData();
            // The path is kept in the static AlbumPath, which the background thread reads after
            // this activity has finished.
            AlbumPath = getImagePath(uri);
            if(AlbumPath == null){
                String Result = "{\"mCode\":\"-1\",\"Error\":\"\u56fe\u7247\u83b7\u53d6\u5931\u8d25\"}";
                UnitySendMessage(Result);
                finish();
                return;
            }
            // The activity finishes before decoding and scaling start, so control returns to Unity
            // while the possibly slow work runs on a separate thread.
            finish();

            ///当超过2048的时候，压缩需要运算所以开启子线程运行
            new Thread(new Runnable(){
                @Override
                public void run() {
                    PickerResult(AlbumPath);
                }
            }).start();
        }

        //拍照
        if(requestCode == CAMERA_CODE){

            // Any result code other than RESULT_CANCELED counts as success; if the photo file
            // cannot be decoded, ZoomImage returns false and the original path is still reported.
            finish();

            ///当超过2048的时候，压缩需要运算所以开启子线程运行
            new Thread(new Runnable(){
                @Override
                public void run() {
                    String path = ImagePicker.this.getExternalFilesDir(null).toString() + "/" + FILE_NAME;
                    PickerResult(path);
                }
            }).start();
        }
    }

    /**
     *  处理结果
     * @param path 处理结果路径
     */
    public static void PickerResult(String path){
        // The mCode 2 message tells Unity the original path before the downscale runs, and exactly
        // one mCode 1 message always follows it.
        String Result = "{\"mCode\":\"2\",\"Path\":\""+ path +"\"}";
        UnitySendMessage(Result);
        if(ZoomImage(path)){
            String minPath = UnityPlayer.currentActivity.getExternalFilesDir(null).toString() + "/" + FILE_MIN_NAME;
            Result = "{\"mCode\":\"1\",\"Path\":\""+ minPath +"\"}";
            UnitySendMessage(Result);
        }
        else{
            Result = "{\"mCode\":\"1\",\"Path\":\""+ path +"\"}";
            UnitySendMessage(Result);
        }
    }

    /**
     * 转换content类型的URI
     * @param uri Uri
     * @return string
     */
    private String getImagePath(Uri uri) {
        if (null == uri) {
            return null;
        }
        // For a null URI the method returns null, and the caller then reports a failure to Unity.
        final String scheme = uri.getScheme();
        String data = null;
        // 没有 scheme 的
        if (scheme == null) {
            data = uri.getPath();
        }
        // 以 file:// 开头的
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        }
        // 以 content:// 开头的，比如 content://media/extenral/images/media/17766
        else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // A content URI is resolved by querying the MediaStore DATA column; if the query
            // returns no cursor, data stays null and the caller reports a failure.
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);

            if (cursor != null) {
                try {
                    int nPhotoColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Only the first row is read.
                    cursor.moveToFirst();
                    data = cursor.getString(nPhotoColumn);
                } finally {
                    cursor.close();
                }
            }
        }
        return data;
    }

    /**
     * Writes the bitmap as FILE_NAME at the root of external storage, which is not the directory
     * the camera flow uses. A missing file is rethrown, but flush and close errors are only
     * printed.
     */
    public void SaveBitmap(Bitmap bitmap) throws IOException {
        FileOutputStream fOut = null;
        String path = Environment.getExternalStorageDirectory().toString();
        try {
            File destDir = new File(path);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            fOut = new FileOutputStream(path + "/" + FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decodes the image at _path and writes it to DCIM/AlbumName/picName.jpg on external storage.
     * The result is false only when the write throws; the MediaStore insert and the scan broadcast
     * run in either case.
     */
    public  static boolean SaveImageGallery(String _path,String picName,String AlbumName) {
        Bitmap bitmap = BitmapFactory.decodeFile(_path);
        FileOutputStream outStream = null;
        String fileName = null;
        boolean result = true;

        //创建指定目录
        String galleryPath= Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + AlbumName + File.separator;

        File destDir = new File(galleryPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // directory
        File file = null;
        try {
            // For example, picName "shot" and AlbumName "MyApp" give <external
            // storage>/DCIM/MyApp/shot.jpg.
            file = new File(galleryPath, picName + ".jpg");
            fileName = file.toString();
            outStream = new FileOutputStream(fileName);
            if (null != outStream) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Inserts the bitmap into the media store as a separate entry, using the full file path as
        // its title.
        MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(),
                bitmap, fileName, null);

        // The scanner broadcast makes the file written above visible to gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        UnityPlayer.currentActivity.sendBroadcast(intent);
        return result;
    }


    /**
     * 返回结果至Unity
     *
     * @param Message 返回数据
     */
    public static void UnitySendMessage(String Message){
        // Targets the GameObject and method stored by the last OpenImagePicker call; before any
        // call, both names are null.
        UnityPlayer.UnitySendMessage(ObjectName, CallBackName, Message);
    }
}
