/*
 * Uploads image files to Qiniu storage and reports one combined result to a listener. Each file
 * gets its own key and upload, and the completion handlers share three arrays: urls by index, a
 * count of files left and a failed flag. Either the last success or the first failure calls
 * report. report posts to a main-thread Handler, which reads mListener only when the posted
 * message runs.
 */
package com.talleno.shop.merchant.utils;

import android.content.Context;
import android.os.Handler;

import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.torsano.config.model.UrlConfig;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 上传图片到七牛: 全部成功回调一次 onSuccessedcallBack, 有一个失败回调一次 onFailedcallBack.
 * 结果在主线程上报, 所以 setPicCallback 可以在 uploadImageToQN 之后调用.
 */
public class UploadImageToQNUtils {

    private final Handler mMainHandler;
    private final UploadManager mUploadManager;
    private QiniuTokenListener mListener;

    public UploadImageToQNUtils(Context context) {
        // Bound to the context's main looper, so results reach the UI thread whatever thread
        // started the upload.
        mMainHandler = new Handler(context.getMainLooper());
        // 不记录也不上传七牛的日志
        Config.isRecord = false;
        Config.isUpload = false;
        // Uploads go over plain http to one fixed host from UrlConfig, so ConfigManager.init must
        // have run before construction.
        Configuration config = new Configuration.Builder()
                .zone(new FixedZone(new String[]{UrlConfig.getUploadHost()}))
                .useHttps(false)
                .build();
        mUploadManager = new UploadManager(config);
    }

    /**
     * Can be set or replaced at any time before a posted report runs.
     */
    public void setPicCallback(QiniuTokenListener listener) {
        mListener = listener;
    }

    public void uploadImageToQN(String token, List<File> files) {
        // Each url is stored at its file's index, so the success list keeps file order whatever
        // order the uploads finish in.
        final String[] urls = new String[files.size()];
        final List<String> paths = new ArrayList<>();
        // One-element arrays let the anonymous handlers share a counter and a flag. This depends
        // on every completion running on the same thread.
        final int[] left = {files.size()};
        final boolean[] failed = {false};
        // An empty list reports success at once with two empty lists, and the loop below then does
        // nothing.
        if (files.isEmpty()) {
            report(true, urls, paths);
        }
        for (int i = 0; i < files.size(); i++) {
            final int index = i;
            File file = files.get(i);
            paths.add(file.getPath());
            // Key is current millis, index and file name, for example <millis>_2_a.jpg. The index
            // keeps two files with the same name apart within the same millisecond.
            String key = System.currentTimeMillis() + "_" + i + "_" + file.getName();
            // 参数不对时七牛同步回调, 其余在主线程回调; 结果都经主线程上报
            mUploadManager.put(file, key, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    // After the first failure, later completions are ignored, so onFailedcallBack
                    // fires at most once and no success follows it.
                    if (failed[0]) {
                        return;
                    }
                    // One failed file reports failure at once; uploads still running are not
                    // cancelled, but their results are dropped.
                    if (!info.isOK()) {
                        failed[0] = true;
                        report(false, urls, paths);
                        return;
                    }
                    // The url is the image domain with the returned key appended directly and no
                    // separator: domain d/ and key k give d/k.
                    urls[index] = UrlConfig.getImageDomain() + key;
                    // Success is reported only when the counter reaches zero, meaning every file
                    // finished OK.
                    if (--left[0] == 0) {
                        report(true, urls, paths);
                    }
                }
            }, null);
        }
    }

    /**
     * Always posts, even on the main thread, so the immediate empty-list report still arrives
     * after setPicCallback if that is called right after uploadImageToQN.
     */
    private void report(final boolean success, final String[] urls, final List<String> paths) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener at run time, the result is lost rather than kept for later.
                if (mListener == null) {
                    return;
                }
                if (success) {
                    // Arrays.asList gives a fixed-size list backed by the urls array.
                    mListener.onSuccessedcallBack(Arrays.asList(urls), paths);
                } else {
                    mListener.onFailedcallBack();
                }
            }
        });
    }

    /**
     * imageUrlList and fileList follow the order of the input files.
     */
    public interface QiniuTokenListener {
        void onSuccessedcallBack(List<String> imageUrlList, List<String> fileList);

        void onFailedcallBack();
    }
}
