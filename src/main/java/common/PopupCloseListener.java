/*
 * Handles the popup's close button by cancelling the pending file chooser and resetting the
 * chooser state that MainActivity keeps between the popup and the result.
 */
package common;

import android.view.View;
import android.widget.PopupWindow;

import com.ralvimex.ecapp.MainActivity;

/**
 * Closes the media popup and answers the page's file chooser with nothing.
 */
public final class PopupCloseListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final PopupWindow popupWindow;

    public PopupCloseListener(final MainActivity mainActivity, final PopupWindow popupWindow) {
        this.mainActivity = mainActivity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(final View v) {
        popupWindow.dismiss();
        // The null check and the clearing after it ensure the page's callback is answered at most
        // once; a null answer tells the WebView no file was picked.
        if (mainActivity.filePathCallback != null) {
            mainActivity.filePathCallback.onReceiveValue(null);
            mainActivity.filePathCallback = null;
        }
        mainActivity.fileChooserParams = null;
        mainActivity.captureUri = null;
    }
}
