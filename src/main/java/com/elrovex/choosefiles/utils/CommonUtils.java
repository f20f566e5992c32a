/*
 * Collects static helpers for the file picker: a local broadcast that hands the selected path list
 * back within the app, size and date formatting, extension-based file classification, downsampled
 * image decoding, video frame extraction, dp/px conversion, screen width lookup and soft-keyboard
 * control. The methods keep no state of their own; each works only on its arguments and on Android
 * services fetched from the given Context or Activity. getSmallBitmap relies on getSampleSize for
 * its scale factor. getFileType and getFileTypeStr share the same suffix extraction, which
 * FileUtils reuses to filter listings by suffix.
 */
package com.elrovex.choosefiles.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonUtils {
    /**
     * Log tag for the timing messages written by the bitmap and video helpers.
     */
    private static final String TAG = "CommonUtils";

    /**
     * 隐式发送广播
     */
    public static void sendSelectedData(List<String> list, Activity activity) {
        // The action string and extra key are the contract with whichever receiver is registered
        // on LocalBroadcastManager, so both sides must use the same literals; the broadcast never
        // leaves the app process.
        Intent intent = new Intent("receiver_action_data_callback");
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        intent.putStringArrayListExtra("extra_data", (ArrayList<String>) list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }


    /**
     * 文件大小转换
     */
    public static String formatFileSize(long size) {
        String resultStr;
        // The '#.0' pattern always prints one decimal and no leading zero below one, so 1536
        // becomes '1.5K' and 512 becomes '512.0B'.
        DecimalFormat decimalFormat = new DecimalFormat("#.0");
        // Each branch picks the largest unit the size reaches; 1024 * 1024 * 1024 still fits in an
        // int, so the thresholds do not overflow.
        if (size < 1024) {
            resultStr = decimalFormat.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            resultStr = decimalFormat.format((double) size / 1024) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            resultStr = decimalFormat.format((double) size / (1024 * 1024)) + "M";
        } else {
            resultStr = decimalFormat.format((double) size / (1024 * 1024 * 1024)) + "G";
        }
        // A bare '.0' result only comes from a value that is zero in its unit; the K, M and G
        // branches start at a full unit, so in practice this is size 0, which formats as '.0B' and
        // is returned as '0B'.
        if (resultStr.equals(".0B") || resultStr.equals(".0K") || resultStr.equals(".0M") || resultStr.equals(".0G")) {
            return "0B";
        } else {
            return resultStr;
        }
    }



    /**
     * 根据文件路径获取文件类型
     */
    public static int getFileType(String file_path) {
        // The suffix is the text after the last dot, lowercased; a null path or one with no dot
        // gives an empty string and falls through to 0. For example, 'IMG.JPG' yields 'jpg' and
        // returns 1.
        int last_p = (file_path != null) ? file_path.lastIndexOf(".") : -1;
        String file_s = (last_p != -1) ? file_path.substring(last_p + 1, file_path.length()).toLowerCase() : "";
        // Groups are tested top to bottom and the first list that contains the suffix decides the
        // code, so a suffix listed in two groups gets the earlier group's number.
        if (file_s.equals("jpg") || file_s.equals("png") || file_s.equals("jpeg") || file_s.equals("bmp")
                || file_s.equals("tif") || file_s.equals("gif") || file_s.equals("pcx") || file_s.equals("tga")
                || file_s.equals("exif") || file_s.equals("fpx") || file_s.equals("svg") || file_s.equals("psd")
                || file_s.equals("heic")) {//判断是否是图片
            return 1;
        } else if (file_s.equals("mp4") || file_s.equals("rm") || file_s.equals("rmvb") || file_s.equals("mpeg")
                || file_s.equals("mov") || file_s.equals("mtv") || file_s.equals("wmv") || file_s.equals("avi")
                || file_s.equals("3gp") || file_s.equals("amv") || file_s.equals("dmv") || file_s.equals("flv")
                || file_s.equals("mkv") || file_s.equals("mpg") || file_s.equals("mk") || file_s.equals("m4v")) {//判断是否为视频
            return 2;
        } else if (file_s.equals("pdf")) {//判断是否为PDF
            return 3;
        } else if (file_s.equals("mp3") || file_s.equals("wav") || file_s.equals("ogg") || file_s.equals("aac")) {//判断是否为音频
            return 4;
        } else if (file_s.equals("docx") || file_s.equals("doc") || file_s.equals("docm")) {//判断是否为docx文件
            return 5;
        } else if (file_s.equals("xls") || file_s.equals("xlsx") || file_s.equals("xlsm") || file_s.equals("csv")) {//判断是否为表格文件
            return 6;
        } else if (file_s.equals("txt") || file_s.equals("md")) {//判断是否为txt文件
            return 7;
        } else if (file_s.equals("ppt") || file_s.equals("pptx") || file_s.equals("pptm")) {//判断是否为ppt文件
            return 8;
        } else if (file_s.equals("zip") || file_s.equals("rar") || file_s.equals("7z") || file_s.equals("tar")
                || file_s.equals("iso")) {//判断是否为压缩包文件
            return 9;
        } else if (file_s.equals("html") || file_s.equals("htm")) {//判断是否为HTML文件
            return 10;
        } else if (file_s.equals("php") || file_s.equals("js") || file_s.equals("css") || file_s.equals("py")
                || file_s.equals("go") || file_s.equals("vue") || file_s.equals("java") || file_s.equals("ini")
                || file_s.equals("config") || file_s.equals("cpp") || file_s.equals("c") || file_s.equals("ts")
                || file_s.equals("h") || file_s.equals("cs") || file_s.equals("sql") || file_s.equals("scss")
                || file_s.equals("xml") || file_s.equals("html") || file_s.equals("htm")) {//判断是否为代码文件
            return 11;
        } else if (file_s.equals("ai")) {//判断是否为ai文件
            return 12;
        } else if (file_s.equals("psd") || file_s.equals("xcf") || file_s.equals("sketch") || file_s.equals("xd")
                || file_s.equals("cdr")) {//判断是否为psd文件
            return 13;
        } else if (file_s.equals("cad")) {//判断是否为cad文件
            return 14;
        }


        // 0 covers every suffix not listed above, including the empty one.
        return 0;
    }


    /**
     * 只返回后缀
     */
    public static String getFileTypeStr(String file_path) {
        // Uses the same extraction as getFileType: 'a/b/notes.TXT' gives 'txt', 'archive.tar.gz'
        // gives 'gz', and null or dotless paths give ''. FileUtils treats the empty result as
        // having no suffix.
        int last_p = (file_path != null) ? file_path.lastIndexOf(".") : -1;
        String file_s = (last_p != -1) ? file_path.substring(last_p + 1, file_path.length()).toLowerCase() : "";
        return file_s;
    }


    /**
     * Decodes an image file at reduced resolution in two passes. A bounds-only decode fills
     * outWidth and outHeight without allocating pixels, getSampleSize turns those into an integer
     * inSampleSize, and a second decode loads the subsampled pixels. The result is null if the
     * file cannot be decoded.
     */
    public static Bitmap getSmallBitmap(String pathName, int reqWidth, int reqHeight) {
        long l = System.currentTimeMillis();
        // 首先使用BitmapFactory创建位图资源
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 将BitmapFactory.Options的inJustDecodeBound参数设置为true并加载图片
        options.inJustDecodeBounds = true;
        // 通过BitmapFactory.decodeFile()方法读取图片文件创建Bitmap对象
        // 因为设置了inJustDecodeBounds为true，所以没有为Bitmap划分内存空间，但是也可以读取到图片的长度和宽度
        BitmapFactory.decodeFile(pathName, options);
        // 调用getSampleSize计算inSampleSize值
        options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
        // 上面已经获取到了该图片的长度和宽度，需要根据inSampeSize处理图片，然后加载图片
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888, so
        // transparency in PNG or GIF sources is lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inScaled = true;
        // 创建位图
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        // The elapsed decode time is logged at error level on every call.
        Log.e(TAG, "getSmallBitmap 时耗:" + (System.currentTimeMillis() - l));
        return bitmap;

    }


    /**
     * Integer-divides each dimension by its target and takes the smaller ratio. For a 4000x3000
     * image and a 1000x1000 request, w/width is 4 and h/height is 3, giving 3, so the decode is
     * about 1333x1000. Images already within the request keep 1. Both targets must be non-zero.
     */
    public static int getSampleSize(BitmapFactory.Options options, int width, int height) {
        // 获取BitmapFactory解析出的该图片的宽/高
        int w = options.outWidth;
        int h = options.outHeight;
        int inSampleSize = 1;
        // 当宽/高大于需求的宽/高时，才做缩放处理
        if (w > width || h > height) {
            // 根据宽/高，计算出宽/缩放的比例，取其较小者。例如宽比例是w/width=2.5,而高比例是h/height=3
            // 因为要达到最好的缩放比例，所以需要取其较小者，这样才能保证达到最好的缩放效果
            inSampleSize = Math.min(h / height, w / width);
        }
        return inSampleSize;
    }


    public static String dateToStrLong(Date dateDate) {
        // Creating a new formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared. It formats in the device's default time zone, and a null date
        // throws.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(dateDate);

    }


    /**
     * 根据手机的分辨率将dp单位转成px（像素）
     */
    public static int dip2px(Context context, float dpValue) {
        //获取当前手机的像素密度
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: at density
        // 2.75, 10dp gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率将px（像素）单位转成dp
     */
    public static int px2dip(Context context, float pxValue) {
        //获取当前手机的像素密度
        final float scale = context.getResources().getDisplayMetrics().density;
        // The same rounding in reverse: 28px at density 2.75 is about 10.18, plus 0.5, truncated
        // to 10dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取视频第一帧
     */
    public static Bitmap getPicByVideo(Context context, String targetPath) {
        Long startTime = System.currentTimeMillis();
        MediaMetadataRetriever retr = null;
        Bitmap frameAtTime = null;
        // The same string serves as a Uri for setDataSource and, on older releases, as a plain
        // file path for ThumbnailUtils.
        Uri uri = Uri.parse(targetPath);
        if (uri != null) {
            retr = new MediaMetadataRetriever();
            try {
                retr.setDataSource(context, uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // A negative time lets the retriever choose a representative frame,
                    // OPTION_CLOSEST_SYNC takes a key frame, and the bitmap is scaled to fit
                    // within 100x100 keeping its aspect ratio. This call exists only from API 27,
                    // hence the version check.
                    frameAtTime = retr.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 100, 100);
                } else {
                    // MICRO_KIND yields a small thumbnail read from the path. The retriever opened
                    // above is unused on this branch but is still released in finally.
                    frameAtTime = ThumbnailUtils.createVideoThumbnail(targetPath, MediaStore.Video.Thumbnails.MICRO_KIND);
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable source or an unsupported format, is only
                // printed, and the method then returns null.
                e.printStackTrace();
            } finally {
                try {
                    // release runs on every path, including after an exception, so the retriever's
                    // native resources are freed; a failure of release itself is also swallowed.
                    retr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e(TAG, "getPicByVideo 时耗" + (System.currentTimeMillis() - startTime));
        return frameAtTime;
    }

    /**
     * 获取视频第一帧
     */
    public static Bitmap getBigPicByVideo(Context context, String targetPath) {
        // Follows the same flow as getPicByVideo but without the version split. The no-argument
        // getFrameAtTime returns a representative frame at full resolution, so the bitmap can be
        // large; it returns null when the source cannot be read.
        Long startTime = System.currentTimeMillis();
        MediaMetadataRetriever retr = null;
        Bitmap frameAtTime = null;
        Uri uri = Uri.parse(targetPath);
        if (uri != null) {
            retr = new MediaMetadataRetriever();
            try {
                retr.setDataSource(context, uri);
                frameAtTime = retr.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e(TAG, "getPicByVideo 时耗" + (System.currentTimeMillis() - startTime));
        return frameAtTime;
    }


    /**
     * Reads the default display's metrics and returns widthPixels, logging the other metrics for
     * debugging; when the window service is unavailable it returns 0.
     */
    public static int getScreenWidth(Context context) {
        // 获取屏幕分辨率
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int widthPixels = 0;
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float density = metrics.density;
            int densityDpi = metrics.densityDpi;
            float scaledDensity = metrics.scaledDensity;

            Log.d("display",
                    "widthPixels = " + widthPixels + ",heightPixels = " + heightPixels
                            + "\n,densityDpi = " + densityDpi + "\n,density = " + density
                            + ",scaledDensity = " + scaledDensity);
        }
        return widthPixels;
    }


    /**
     * 调用系统输入法
     *
     * @param editText 输入框
     */
    public static void showInput(final EditText editText, Activity activity) {
        // Focus is requested first because showSoftInput expects the currently focused view;
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 隐藏输入法
     */
    public static void hideInput(Activity activity) {
        // A null activity makes this a no-op.
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // peekDecorView returns null until the window's decor exists, and hiding the keyboard
            // needs a window token taken from that view.
            View v = activity.getWindow().peekDecorView();
            if (null != v) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * 判断输入法是否显示 true 是显示
     */
    public static boolean isSHowKeyboard(Context context, View view) {
        // Detects the keyboard by hiding it: hideSoftInputFromWindow reports whether it was shown,
        // and if so it is shown again at once. As a result, a visible keyboard briefly closes and
        // reopens, while a hidden one stays hidden and the method returns false.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (isOpen) {
            imm.showSoftInput(view, 0);
            return true;
        }
        return false;
    }

}
