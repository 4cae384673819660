/*
 * Connects a WebView file-chooser request to the system content picker and back. getIntentChooser
 * stores the page's callback and builds a GET_CONTENT intent limited to MIME types taken from the
 * page's accept list. handleResult later passes the picked URI, or null, to that stored callback.
 * Only one callback is pending at a time. The caller must start the returned intent with
 * WEB_VIEW_FILE_UPLOAD_REQUEST_CODE and route its activity result into handleResult.
 */
package com.beldanix.coolip.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class ChannelTalkAttachmentModule {

    public static final int WEB_VIEW_FILE_UPLOAD_REQUEST_CODE = 123;
    private ValueCallback<Uri[]> filePathCallback = null;

    public Intent getIntentChooser(ValueCallback<Uri[]> newFilePathCallback, String[] acceptTypes) {

        // A still-pending earlier callback is answered with null, which closes it before it is
        // replaced.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }

        this.filePathCallback = newFilePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypesFromAcceptTypes(acceptTypes));

        return intent;
    }

    public void handleResult(int requestCode, int resultCode, @Nullable Intent result, AppCompatActivity activity) {

        Uri uri = null;

        if (result != null) {
            uri = result.getData();
        }

        // Another request code, a cancelled pick, or a result without a data URI all answer the
        // callback with null; at most one URI, taken from getData, is delivered.
        if (requestCode == WEB_VIEW_FILE_UPLOAD_REQUEST_CODE && resultCode == Activity.RESULT_OK && uri != null) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[]{uri});
            }
        } else {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
        }

        // Cleared for every request code, so no callback is answered twice by a later handleResult
        // or getIntentChooser.
        filePathCallback = null;
    }

    private String[] getMimeTypesFromAcceptTypes(String[] acceptTypes) {
        String[] outputMimeTypes = new String[acceptTypes.length];

        for (int i = 0; i < acceptTypes.length; i++) {
            String acceptType = acceptTypes[i];

            if (acceptType.startsWith(".")) {    // 확장자인 경우
                String mimeType = acceptType.substring(1);
                String mimeTypesFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);

                if (mimeTypesFromExtension != null) {
                    outputMimeTypes[i] = mimeTypesFromExtension;
                } else {
                    outputMimeTypes[i] = "*/*"; // mimeType 을 알 수 없는 경우. ex) .xyz   .foobar
                }

            } else {    // mimeType 으로 판단
                outputMimeTypes[i] = acceptType;
            }
        }

        return outputMimeTypes;
    }

}
