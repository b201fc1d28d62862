/*
 * Checks MainActivity's screen without any upload: a plain launch, a launch with a shared file,
 * and a file pick that is cancelled. Each test builds the activity through StartApp.open, which
 * runs the whole setup, so the assertions see the screen as it is after start. Views are read
 * through StartApp.text. png writes a decodable image into the JUnit temporary folder, so the
 * preview test can check the real bitmap that the app loaded.
 */
package de.lanvelio.imagehost;

import static de.lanvelio.imagehost.StartApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a 40x30 ARGB_8888 bitmap as PNG into photo.png under dir. The width 40 is checked on
     * the preview below, so changing the size means changing that assertion. UploadTest also uses
     * this method.
     */
    static File png(File dir) throws IOException {
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startShowsVersionAsksPermissionsAndMakesChannel() throws IOException {
        // With no file, open takes the ACTION_MAIN path, so nothing is selected and Upload must
        // stay disabled.
        MainActivity activity = StartApp.open(null, null);
        // The expected footer is version_prefix, a space and 1.8. A new version number needs this
        // text changed here.
        assertEquals(activity.getString(R.string.version_prefix) + " 1.8", text(activity, R.id.tv_version_footer));
        // assertArrayEquals compares element by element, so both the order and the count of the
        // requested permissions are fixed by this test.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The id must match the channel id that MainActivity creates, or this returns null and the
        // test fails.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("upload_notifications"));
        assertFalse(activity.findViewById(R.id.btn_upload).isEnabled());
    }

    @Test
    public void sharedFileIsShownWithAPreviewForItsType() throws IOException {
        MainActivity activity = StartApp.open(png(folder.getRoot()), "image/png");
        assertEquals("photo.png", text(activity, R.id.tv_file_name));
        assertTrue(activity.findViewById(R.id.btn_upload).isEnabled());
        ImageView preview = activity.findViewById(R.id.iv_preview);
        // A width of 40 shows that the preview holds the bitmap decoded from the shared PNG.
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // 100 random bytes sent as a PDF give no image preview. The generic ic_menu_save icon is
        // expected, matched by the resource it was created from.
        activity = StartApp.open(TestFiles.random(folder.getRoot(), "report.pdf", 100), "application/pdf");
        assertEquals("report.pdf", text(activity, R.id.tv_file_name));
        preview = activity.findViewById(R.id.iv_preview);
        assertEquals(android.R.drawable.ic_menu_save, shadowOf(preview.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelledPickLeavesTheScreenAsItWas() throws IOException {
        MainActivity activity = StartApp.open(null, null);
        activity.findViewById(R.id.btn_select_file).performClick();
        // Robolectric records the intent that startActivityForResult sent, so the test can read
        // the picker request without a real picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());

        // A cancelled result with null data must leave the preview hidden and Upload disabled, as
        // at launch.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.preview_container).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_upload).isEnabled());
    }
}
