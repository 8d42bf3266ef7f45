/*
 * Exposes one method to JavaScript as the native module ImageUpload. It splits a list of image
 * paths into local files and existing http urls, uploads the files with the given token through
 * UploadImageToQNUtils, and reports the merged url list through a JavaScript callback. The
 * listener handed to the upload helper builds the result when the helper reports success or
 * failure.
 */
package com.talleno.shop.merchant.reactnative.module;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.talleno.shop.merchant.utils.UploadImageToQNUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageUpload extends ReactContextBaseJavaModule {

    public ImageUpload(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ImageUpload";
    }

    /**
     * Only paths starting with "file" go to the upload, and paths starting with "http" are kept
     * as they are. The callback gets ("", urls) on success, the kept urls before the uploaded
     * ones, and ("error", "") on failure.
     */
    @ReactMethod
    public void uploadImageWithToken(String qiniuToken, ReadableArray imagePaths, final Callback callback) {
        List<String> urlImgList = new ArrayList<>();
        List<String> imagePathList = new ArrayList<>();
        for(int i = 0;i< imagePaths.size();i++){
            imagePathList.add(imagePaths.getString(i));
        }
        List<File> files = new ArrayList<>();
        for(String fileString:imagePathList){
            // Paths that start with neither prefix are dropped. For example, "file:/sdcard/a.jpg"
            // becomes /sdcard/a.jpg once the five characters of "file:" are removed.
            if(fileString.startsWith("file")){
                // strip the "file:" scheme prefix
                files.add(new File(fileString.substring(5)));
            }else if(fileString.startsWith("http")){
                urlImgList.add(fileString);
            }
        }
        UploadImageToQNUtils uploadImageToQnUtils = new UploadImageToQNUtils(getReactApplicationContext());
        uploadImageToQnUtils.uploadImageToQN(qiniuToken,files);
        uploadImageToQnUtils.setPicCallback(new UploadImageToQNUtils.QiniuTokenListener() {
            @Override
            public void onSuccessedcallBack(List<String> imageUrlList, List<String> fileList) {
                Log.d("ImageUpload","onSuccessedcallBack ");
                // Kept urls come first in input order, followed by the urls the helper returned,
                // so the output order can differ from the original mixed input order.
                WritableArray urlArrays = new WritableNativeArray();
                for(String url:urlImgList){
                    urlArrays.pushString(url);
                }
                for(String url:imageUrlList){
                    urlArrays.pushString(url);
                }
                callback.invoke("",urlArrays);
            }

            @Override
            public void onFailedcallBack() {
                Log.d("ImageUpload","onFailedcallBack ");
                // On failure an empty string stands in for the array, so JavaScript must check the
                // first argument before reading the second.
                callback.invoke("error","");
            }
        });
    }
}
