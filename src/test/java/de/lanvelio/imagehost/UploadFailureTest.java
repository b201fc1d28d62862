/*
 * Drives uploads that fail and checks that each one ends with both buttons enabled and the
 * progress row hidden. Where the test needs no listener, nothing is started, so the connection
 * fails. Where a later press must succeed, an UploadServerProcess is opened in try-with-resources,
 * so the process is destroyed even when an assertion fails. The reply test uses MockWebServer
 * instead: it answers its queued replies in order, one per upload. StartApp.upload presses Upload
 * and runs the main looper until the result line shows, so every check runs after the upload has
 * ended.
 */
package de.lanvelio.imagehost;

import static de.lanvelio.imagehost.StartApp.text;
import static de.lanvelio.imagehost.TestFiles.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uploads that fail: no server listening, a reply that the app can't use, a file it can't read. */
@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds after any finished upload: both buttons are enabled again and progress_layout is GONE.
     */
    private static void assertButtonsBack(MainActivity activity) {
        assertTrue(activity.findViewById(R.id.btn_upload).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_select_file).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void withoutServerTheErrorShowsAndTheNextPressResendsThePreparedFile() throws Exception {
        // 3000 random bytes named as a JPEG. The content is not a real image, but only its bytes
        // are compared later.
        File image = TestFiles.random(folder.getRoot(), "photo.jpg", 3000);
        // The bytes are read before the first press, because the retry must send these bytes even
        // after the original file is overwritten.
        byte[] prepared = bytes(image);
        MainActivity activity = StartApp.open(image, "image/jpeg");
        StartApp.upload(activity);

        // Formatting upload_error with an empty argument gives the fixed text that comes before
        // the detail. The message must start with it and be longer, so some detail has to follow.
        String prefix = activity.getString(R.string.upload_error, "");
        String message = text(activity, R.id.tv_result_url);
        assertTrue(message, message.startsWith(prefix) && message.length() > prefix.length());
        assertEquals(activity.getString(R.string.btn_select_change), text(activity, R.id.btn_upload));
        assertButtonsBack(activity);

        // The copy prepared for the first press is sent, not the changed original
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // The process starts only now, so the first press had no listener and the second press
        // reaches a running server.
        try (UploadServerProcess server = new UploadServerProcess()) {
            StartApp.upload(activity);
            // nextUpload()[1] is NAME from the line "stored NAME TYPE SIZE". The stored file must
            // equal the bytes read before the overwrite, not the three bytes now in the original.
            assertArrayEquals(prepared, bytes(new File(server.dir, server.nextUpload()[1])));
        }
    }

    @Test
    public void savedCompressedVideoIsUploadedAgainAfterRestart() throws Exception {
        // No server is running, so this upload fails. The test then expects the path of the
        // compressed copy to be kept in UploadPrefs.
        MainActivity activity = StartApp.open(TestFiles.video(folder.getRoot()), "video/mp4");
        StartApp.upload(activity);
        SharedPreferences prefs = activity.getSharedPreferences("UploadPrefs", Context.MODE_PRIVATE);
        // new File(null) throws NullPointerException, so the test fails here when no path was
        // saved.
        File saved = new File(prefs.getString("lastFilePath", null));
        File compressedDir = new File(activity.getCacheDir(), "compressed_videos");
        // The saved file must sit directly in the cache's compressed_videos folder.
        assertEquals(saved.getParentFile(), compressedDir);

        // A fresh plain launch must restore the saved file from the preferences: its name is shown
        // and the button shows btn_select_next.
        MainActivity restarted = StartApp.open(null, null);
        assertEquals(saved.getName(), text(restarted, R.id.tv_file_name));
        assertEquals(restarted.getString(R.string.btn_select_next), text(restarted, R.id.btn_upload));
        try (UploadServerProcess server = new UploadServerProcess()) {
            StartApp.upload(restarted);
            // The upload sends the saved compressed file as it is, with its bytes unchanged.
            assertArrayEquals(bytes(saved), bytes(new File(server.dir, server.nextUpload()[1])));
        }
        // After the successful upload exactly one entry is left in compressed_videos, and the key
        // lastFilePath is removed.
        assertEquals(1, compressedDir.list().length);
        assertNull(prefs.getString("lastFilePath", null));
    }

    @Test
    public void replyThatIsNotJsonHasNoUrlOrBreaksOffShowsAnError() throws Exception {
        // Builds a TLS context from the PKCS12 key store with key managers only. The null trust
        // managers and null random source make SSLContext use its defaults.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/files.example.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        try (MockWebServer server = new MockWebServer()) {
            // Serves HTTPS with this socket factory. The false turns off tunnel-proxy handling.
            server.useHttps(ssl.getSocketFactory(), false);
            // Three replies, used in order: an HTML body, JSON without a url, and a JSON url whose
            // connection drops while the body is sent.
            server.enqueue(new MockResponse().setBody("<html>Internal error</html>"));
            server.enqueue(new MockResponse().setBody("{\"error\":\"too large\"}"));
            server.enqueue(new MockResponse().setBody("{\"url\":\"https://files.example/imagehost/a.jpg\"}")
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            // Binds the same address and port that UploadServer uses.
            server.start(InetAddress.getByName("127.0.0.1"), 443);

            MainActivity activity = StartApp.open(TestFiles.random(folder.getRoot(), "photo.jpg", 100), "image/jpeg");
            // Two passes use the first two replies. Neither gives a usable url, so both must show
            // parse_error in error_red with no share button.
            for (int reply = 0; reply < 2; reply++) {
                StartApp.upload(activity);
                TextView result = activity.findViewById(R.id.tv_result_url);
                assertEquals(activity.getString(R.string.parse_error), result.getText().toString());
                assertEquals(activity.getColor(R.color.error_red), result.getCurrentTextColor());
                assertEquals(View.GONE, activity.findViewById(R.id.btn_share).getVisibility());
                assertButtonsBack(activity);
            }

            // A reply that breaks off while its body is read shows upload_error
            StartApp.upload(activity);
            // The third reply has a url but breaks off, so the error is upload_error with a
            // detail, not parse_error.
            assertTrue(text(activity, R.id.tv_result_url).startsWith(activity.getString(R.string.upload_error, "")));
            assertButtonsBack(activity);
        }
    }

    @Test
    public void sharedFileThatCannotBeReadShowsFileError() throws Exception {
        // gone.png is never created, so opening the shared file fails and the app shows
        // file_error.
        MainActivity activity = StartApp.open(new File(folder.getRoot(), "gone.png"), "image/png");
        StartApp.upload(activity);
        assertEquals(activity.getString(R.string.file_error), text(activity, R.id.tv_result_url));
        assertButtonsBack(activity);
    }
}
