/*
 * Holds app-wide settings as public static fields: intent extra and preference keys formed by
 * appending a suffix to packageName, select-mode codes, storage paths built from the external
 * storage directory, and numeric delays, sizes and flags. The derived strings are computed once
 * when the class loads. Assigning a new packageName or externalStorageRoot later changes neither
 * the extra keys nor the cache and app directory paths.
 */
package com.belnenex;

import android.os.Environment;

public class AppConstants {

    public static String packageName = "com.belnenex.optoma";

    public static int themeColor = -15236387;

    /**
     * Static fields initialize in textual order, so packageName must stay above this line. The
     * value here is "com.belnenex.optoma.extra.MEDIA_IS_VIDEO".
     */
    public static String extraMediaIsVideo = packageName + ".extra.MEDIA_IS_VIDEO";

    public static String extraMediaPath = packageName + ".extra.MEDIA_PATH";

    public static String extraMediaTitle = packageName + ".extra.MEDIA_TITLE";

    public static String extraMediaPlaying = packageName + ".extra.MEDIA_PLAYING";

    public static String extraPhotoPath = packageName + ".extra.PHOTO_PATH";

    public static String extraPhotoIndex = packageName + ".extra.PHOTO_INDEX";

    public static String extraSelectMode = packageName + ".extra.SELECT_MODE";

    public static int selectModeNone = 0;

    public static int selectModeSingle = 1;

    public static int selectModeMultiple = 2;

    public static long startTime = 0;

    /**
     * Read through Environment when the class loads, and every cache and app directory path below
     * is concatenated from this value.
     */
    public static String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

    // 视频缩略图文件夹
    public static String videoCacheDir = externalStorageRoot + "/.esharecache/video";

    /**
     * Pattern for String.format: formatting it with a name "abc" yields videoCacheDir +
     * "/abc.png".
     */
    public static String videoThumbnailPattern = videoCacheDir + "/%s.png";

    // 缓存应用列表
    public static String appListCacheDir = externalStorageRoot + "/.esharecache/appList";

    // 应用文件夹
    public static String appDirectory = externalStorageRoot + "/BelneNex";

    // 视频显示模式
    public static String keyVideoDisplay = packageName + ".key.VIDEO_DISPLAY";

    // 照片显示模式
    public static String keyPhotoDisplay = packageName + ".key.PHOTO_DISPLAY";

    // 控制模式
    public static String keyControlMode = packageName + ".key.CONTROL_MODE";

    public static long pollIntervalMs = 100;

    public static int shortDelayMs = 500;

    public static int longDelayMs = 1000;

    public static int retryDelayMs = 500;

    public static int timeoutMs = 1000;

    public static int maxWidth = 800;

    public static int maxHeight = 1000;

    /**
     * Holds 1, the same number as selectModeSingle, but it is a separate field, so changing one
     * does not change the other.
     */
    public static int requestSelectMode = 1;

    public static int fadeDurationMs = 300;

    public static int albumAnimationMs = 150;

    public static int thumbnailHeight = 150;

    public static String mirrorServiceClass = "com.belnenex.mirror.MirrorScreenCaptureService";

    public static int mirrorOpen = 0;

    public static int mirrorNoteOpen = 0;

}
