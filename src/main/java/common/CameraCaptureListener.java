/*
 * Handles the media popup's capture button. It closes the popup, creates an empty MediaStore row
 * in the video or image collection and keeps its Uri in MainActivity.captureUri. It then starts
 * the matching capture launcher with that Uri as the output. FileUploadTest shows that Uri
 * reaching the page on success and null reaching it on cancel.
 */
package common;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;

import com.ralvimex.ecapp.MainActivity;

/**
 * Closes the media popup and captures a photo, or a video when videoChooser is 1, into a new MediaStore entry.
 */
public final class CameraCaptureListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final PopupWindow popupWindow;
    public final int videoChooser;

    public CameraCaptureListener(final MainActivity mainActivity, final PopupWindow popupWindow,
                                 final ValueCallback<Uri[]> filePathCallback,
                                 final WebChromeClient.FileChooserParams fileChooserParams, final int videoChooser) {
        this.mainActivity = mainActivity;
        this.popupWindow = popupWindow;
        this.videoChooser = videoChooser;
    }

    @Override
    public void onClick(final View v) {
        popupWindow.dismiss();
        // Only exactly 1 selects video; 0 or any other value takes the photo path.
        final boolean video = videoChooser == 1;
        final Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // captureUri is stored before the launch so the result handling can give the page this
        // same row.
        mainActivity.captureUri = mainActivity.getContentResolver().insert(collection, new ContentValues());
        if (video) {
            mainActivity.videoCaptureLauncher.launch(mainActivity.captureUri);
        } else {
            mainActivity.photoCaptureLauncher.launch(mainActivity.captureUri);
        }
    }
}
