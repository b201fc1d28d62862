/*
 * Runs successful uploads against one UploadServerProcess, started before the first test and
 * closed after the last. The process prints one "stored" line for each upload, and each test reads
 * its own line through nextUpload right after uploading. A test that uploads without reading its
 * line would shift every later reading by one. The cases cover a shared image with its
 * notification and share button, a small video, a large video that is compressed, a large file
 * that cannot be decoded, and a file picked through a content provider.
 */
package de.lanvelio.imagehost;

import static de.lanvelio.imagehost.StartApp.text;
import static de.lanvelio.imagehost.TestFiles.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Uploads to the upload server stand-in, started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static UploadServerProcess server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new UploadServerProcess();
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.close();
    }

    /** Checks what the stand-in received from the last upload and returns its stored name. */
    private static String assertStored(File original, String type) throws IOException {
        // stored[1] is the stored name. stored[2] is the part's Content-Type as printed by the
        // server, or "-" when the part had none.
        String[] stored = server.nextUpload();
        assertEquals(type, stored[2]);
        // A byte-for-byte comparison with the original proves that the file was sent unchanged.
        assertArrayEquals(bytes(original), bytes(new File(server.dir, stored[1])));
        return stored[1];
    }

    @Test
    public void sharedImageIsUploadedAndItsLinkShared() throws Exception {
        File image = MainActivityTest.png(folder.getRoot());
        MainActivity activity = StartApp.open(image, "image/png");
        StartApp.upload(activity);

        // The server builds the stored name from a UUID plus the extension of the filename sent.
        // The .png ending shows that the app sent photo.png's extension.
        String name = assertStored(image, "image/png");
        assertTrue(name.endsWith(".png"));
        // The expected link is the server's base URL plus the stored name, the same string that
        // the server puts into its reply.
        String url = "https://files.example/imagehost/" + name;
        TextView result = activity.findViewById(R.id.tv_result_url);
        assertEquals(url, result.getText().toString());
        assertEquals(activity.getColor(R.color.success_green), result.getCurrentTextColor());
        assertEquals("100%", text(activity, R.id.tv_percent));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share).getVisibility());

        // get(0) takes the first notification posted. Its title must be upload_success, and
        // tapping it must open the same chooser as the share button.
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.upload_success), notification.extras.getString(Notification.EXTRA_TITLE));
        assertSharesUrl(shadowOf(notification.contentIntent).getSavedIntent(), url);

        activity.findViewById(R.id.btn_share).performClick();
        assertSharesUrl(shadowOf(activity).getNextStartedActivity(), url);
    }

    /**
     * Both share paths must start a chooser that wraps an ACTION_SEND of type text/plain carrying
     * exactly the link.
     */
    private static void assertSharesUrl(Intent chooser, String url) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smallVideoIsUploadedAsItIs() throws Exception {
        // 200,000 random bytes are small enough to be sent as they are. The byte comparison in
        // assertStored fails if anything was re-encoded.
        File video = TestFiles.random(folder.getRoot(), "clip.mov", 200_000);
        StartApp.upload(StartApp.open(video, "video/quicktime"));
        assertTrue(assertStored(video, "video/quicktime").endsWith(".mov"));
    }

    @Test
    public void largeVideoIsCompressedThenUploaded() throws Exception {
        byte[] video = bytes(TestFiles.video(folder.getRoot()));
        // StartApp.open would share a file: URI, so this test builds the intent itself to share a
        // content: URI that is served from memory.
        Uri uri = Uri.parse("content://media/big.mp4");
        // Shared as a stream that, like a pipe, has no bytes available before they are read
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new FilterInputStream(new ByteArrayInputStream(video)) {
                    @Override
                    public int available() {
                        return 0;
                    }
                });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)).setup().get();
        StartApp.upload(activity);

        String[] stored = server.nextUpload();
        assertEquals("video/mp4", stored[2]);
        assertTrue(stored[1].endsWith(".mp4"));
        File uploaded = new File(server.dir, stored[1]);
        // The compressed result must be smaller than the 2560x1440 source.
        assertTrue(uploaded.length() < video.length);
        // ffprobe prints the first video stream's width and height as CSV. 2560x1440 scaled down
        // to fit 1920x1080 keeps 16:9, which gives exactly 1920,1080.
        assertEquals("1920,1080", TestFiles.ffmpeg("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height", "-of", "csv=p=0", uploaded.getPath()));
        // After a successful upload no path is left for a later retry.
        assertNull(activity.getSharedPreferences("UploadPrefs", Context.MODE_PRIVATE).getString("lastFilePath", null));
    }

    @Test
    public void largeFileThatIsNoVideoIsUploadedUncompressed() throws Exception {
        // 10 MiB of random bytes, 10,485,760 in all, are labeled as MP4. ffmpeg cannot decode
        // them, so the original must still be sent byte for byte.
        File fake = TestFiles.random(folder.getRoot(), "fake.mp4", 10 * 1024 * 1024);
        StartApp.upload(StartApp.open(fake, "video/mp4"));
        assertStored(fake, "video/mp4");
    }

    @Test
    public void pickedFileIsShownAndUploaded() throws Exception {
        // The static fields are set before the provider is registered, because Robolectric creates
        // the provider instance itself and the test cannot pass it arguments.
        PickedFiles.file = TestFiles.random(folder.getRoot(), "data", 5000);
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        MainActivity activity = StartApp.open(null, null);
        activity.findViewById(R.id.btn_select_file).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the recorded picker request with RESULT_OK and a content URI, as the system
        // picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/1")));

        // The shown name comes from the provider's DISPLAY_NAME, not from the temporary file,
        // which is named data.
        assertEquals("notes.txt", text(activity, R.id.tv_file_name));
        assertTrue(activity.findViewById(R.id.btn_upload).isEnabled());
        StartApp.upload(activity);
        // text/plain comes from getType, and the .txt ending comes from notes.txt, since the file
        // on disk has no extension.
        assertTrue(assertStored(PickedFiles.file, "text/plain").endsWith(".txt"));
        // readOn holds the thread of the last openFile call. It must not be the main looper's
        // thread, so the file has to be read off the main thread.
        assertNotEquals(Looper.getMainLooper().getThread(), PickedFiles.readOn);
    }

    /** A document provider that offers one file, as the system picker hands it on. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Both fields are static because the test cannot reach the instance that Robolectric
         * creates. Each run of pickedFileIsShownAndUploaded sets file afresh.
         */
        static File file;
        static Thread readOn;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection and the filters and returns one row holding the display name,
            // whatever URI is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"notes.txt"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            readOn = Thread.currentThread();
            // Opens the test file read-only for every URI and mode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update do nothing, because the app only queries and reads this
            // provider.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
