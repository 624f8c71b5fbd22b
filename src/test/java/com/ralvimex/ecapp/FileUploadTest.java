/*
 * Drives a page's file input end to end under Robolectric. Each test calls
 * chromeClient.onShowFileChooser with an accept type, clicks a button in the popup that appears,
 * then feeds a result back to the launcher that the click started. The answers list collects what
 * the page's callback received. assertAnswered checks that there was exactly one answer and that
 * MainActivity cleared its chooser state.
 */
package com.ralvimex.ecapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 5: a page's file input, through MainActivity.ChromeClient.onShowFileChooser. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    /**
     * Granted up front in chooseFile so the popup shows at once; the denial test returns the same
     * three as denied.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;
    /** What reached the page's callback; one entry per answer. */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so webView and chromeClient
        // exist before any test uses them.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * Opens the chooser with permissions already granted and returns the popup it shows. The main
     * looper is idled first so posted UI work has run before the latest popup is looked up. The
     * accept type decides whether the popup's buttons take the photo or the video path.
     */
    private PopupWindow chooseFile(final String accept) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertTrue(activity.chromeClient.onShowFileChooser(activity.webView, answers::add, new Params(accept)));
        shadowOf(Looper.getMainLooper()).idle();
        final PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * Clicks a popup button, requires the popup to have closed, and returns the intent the click
     * launched for a result so answer can complete it.
     */
    private Intent click(final PopupWindow popup, final int id) {
        popup.getContentView().findViewById(id).performClick();
        assertFalse(popup.isShowing());
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Delivers a result as if the launched activity had finished, then idles so the result
     * callbacks run before the checks.
     */
    private void answer(final Intent launched, final int resultCode, final Intent data) {
        shadowOf(activity).receiveResult(launched, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * null means the page was told nothing was picked; any other value must arrive as a
     * one-element array.
     */
    private void assertAnswered(final Uri expected) {
        assertEquals(1, answers.size());
        if (expected == null) {
            assertNull(answers.get(0));
        } else {
            assertArrayEquals(new Uri[]{expected}, answers.get(0));
        }
        // All three fields must be cleared, so a later chooser starts with no leftover state.
        assertNull(activity.filePathCallback);
        assertNull(activity.fileChooserParams);
        assertNull(activity.captureUri);
    }

    @Test
    public void cameraPhotoReachesThePage() {
        final Intent launched = click(chooseFile("image/*"), R.id.camera_capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, launched.getAction());
        final Uri target = launched.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(target, activity.captureUri);
        assertTrue(target.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // The camera returns no data Intent, so the Uri the page gets can only come from the
        // captureUri row created before launch.
        answer(launched, Activity.RESULT_OK, null);
        assertAnswered(target);
    }

    @Test
    public void videoInputCapturesVideoAndCancelGivesNull() {
        final Intent launched = click(chooseFile("video/*"), R.id.camera_capture);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, launched.getAction());
        assertTrue(activity.captureUri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        // A cancel answers null even though a MediaStore row was already inserted for the capture.
        answer(launched, Activity.RESULT_CANCELED, null);
        assertAnswered(null);
    }

    @Test
    public void galleryPickReachesThePage() {
        final Intent launched = click(chooseFile("image/*"), R.id.photo_picker);
        assertEquals(Intent.ACTION_GET_CONTENT, launched.getAction());
        assertEquals("image/*", launched.getType());
        final Uri picked = Uri.parse("content://media/external/images/media/7");
        // A gallery result carries its pick in the data Intent, and that Uri reaches the page
        // unchanged.
        answer(launched, Activity.RESULT_OK, new Intent().setData(picked));
        assertAnswered(picked);
    }

    @Test
    public void cancelledGalleryPickGivesNull() {
        final Intent launched = click(chooseFile("video/*"), R.id.photo_picker);
        assertEquals("video/*", launched.getType());
        answer(launched, Activity.RESULT_CANCELED, null);
        assertAnswered(null);
    }

    @Test
    public void closeGivesNull() {
        final PopupWindow popup = chooseFile("image/*");
        // Closing starts no launcher, so the null answer comes straight from the click.
        popup.getContentView().findViewById(android.R.id.closeButton).performClick();
        assertFalse(popup.isShowing());
        assertAnswered(null);
    }

    @Test
    public void deniedPermissionsToastAndGiveNull() {
        // No permissions are granted here, so the chooser asks for them; the request code is read
        // back from the shadow rather than assumed.
        activity.chromeClient.onShowFileChooser(activity.webView, answers::add, new Params("image/*"));
        final int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("無相機存取權限.", ShadowToast.getTextOfLatestToast());
        // When permissions are denied, no popup is ever shown and the page still gets its single
        // null answer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertAnswered(null);
    }

    /** The page's file input, as the WebView describes it. */
    private static final class Params extends WebChromeClient.FileChooserParams {
        /**
         * The single type reported by getAcceptTypes; every other override returns a fixed value.
         */
        private final String accept;

        Params(final String accept) {
            this.accept = accept;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{accept}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
