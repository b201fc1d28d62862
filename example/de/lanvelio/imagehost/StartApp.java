package de.lanvelio.imagehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric is its host here, and this class does the host's part. It opens
 * MainActivity with ACTION_SEND for the file named by -Dfile (type -Dtype, or guessed from the
 * name), or as a plain launch; with a file it presses Upload and waits until the upload ends.
 * Then it prints what the screen shows.
 *
 * mvn -q test -Dtest=StartApp [-Dfile=photo.jpg [-Dtype=image/jpeg]]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("file");
        File file = name == null ? null : new File(name).getAbsoluteFile();
        Activity activity = open(file, System.getProperty("type"));
        if (file != null) upload(activity);
        System.out.println("Footer: " + text(activity, R.id.tv_version_footer));
        System.out.println("File:   " + text(activity, R.id.tv_file_name));
        System.out.println("Button: " + text(activity, R.id.btn_upload));
        System.out.println("Result: " + text(activity, R.id.tv_result_url));
    }

    /** Opens MainActivity with ACTION_SEND for the file, or as a plain launch when there is none. */
    static MainActivity open(File file, String type) throws IOException {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (file != null) {
            if (type == null) type = Files.probeContentType(file.toPath());
            intent = new Intent(Intent.ACTION_SEND)
                    .setType(type == null ? "application/octet-stream" : type)
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Presses Upload and runs the main looper, as Android would, until the result line shows. */
    static void upload(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_upload).performClick();
        long end = System.currentTimeMillis() + 180_000;
        while (activity.findViewById(R.id.result_layout).getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
