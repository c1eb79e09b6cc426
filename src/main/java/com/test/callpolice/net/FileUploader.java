/*
 * Sends files to the server's upload endpoint as one multipart form POST through the shared
 * ApiClient, with token, type and duration as form fields and one part named file per path, in the
 * order given, so the reply's media ids line up with the paths. The request runs on the IO
 * scheduler and the observer gets the result on the main thread; a code other than 200 arrives as
 * an ApiException in onError.
 */
package com.test.callpolice.net;

import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.response.UploadFileBean;

import java.io.File;
import java.net.URLConnection;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Uploads files as one multipart POST (form fields token, type, duration and a "file" part per
 * file); the reply holds one media id per file, in order.
 */
public class FileUploader {

    interface UploadService {
        @POST("upload")
        Observable<BaseResponse<UploadFileBean>> upload(@Body MultipartBody body);
    }

    /** One file; duration in seconds for audio and video, 0 otherwise. */
    public static void uploadFile(String type, String path, long duration, Observer<BaseResponse<UploadFileBean>> observer) {
        upload(type, new String[]{path}, duration, observer);
    }

    public static void uploadFiles(String type, String[] paths, Observer<BaseResponse<UploadFileBean>> observer) {
        // Several files are sent with duration 0.
        upload(type, paths, 0, observer);
    }

    private static void upload(String type, String[] paths, long duration, Observer<BaseResponse<UploadFileBean>> observer) {
        // A null token (signed out) is sent as an empty field.
        String token = PoliceApplication.token;
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token == null ? "" : token)
                .addFormDataPart("type", type)
                .addFormDataPart("duration", String.valueOf(duration));
        for (String path : paths) {
            File file = new File(path);
            // Content type guessed from the file name's extension; a name it cannot map falls back
            // to application/octet-stream.
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(mime == null ? "application/octet-stream" : mime);
            // OkHttp reads the file when the request body is written, not here.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file));
        }
        ApiClient.getInstance().create(UploadService.class)
                .upload(builder.build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
