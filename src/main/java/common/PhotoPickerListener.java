/*
 * Handles the media popup's gallery button. It closes the popup and starts MainActivity's gallery
 * launcher with a MIME filter, which FileUploadTest sees as an ACTION_GET_CONTENT intent of that
 * type.
 */
package common;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;

import com.ralvimex.ecapp.MainActivity;

/**
 * Closes the media popup and picks an image, or a video when videoChooser is 1, from the gallery.
 */
public final class PhotoPickerListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final PopupWindow popupWindow;
    public final int videoChooser;

    public PhotoPickerListener(final MainActivity mainActivity, final PopupWindow popupWindow,
                               final ValueCallback<Uri[]> filePathCallback,
                               final WebChromeClient.FileChooserParams fileChooserParams, final int videoChooser) {
        this.mainActivity = mainActivity;
        this.popupWindow = popupWindow;
        this.videoChooser = videoChooser;
    }

    @Override
    public void onClick(final View v) {
        popupWindow.dismiss();
        mainActivity.galleryPickLauncher.launch(videoChooser == 1 ? "video/*" : "image/*");
    }
}
