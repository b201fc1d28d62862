/*
 * Lets a user pick or share a file, copies it into the app cache, posts it as a multipart form to
 * an upload endpoint, and shows the returned URL with share options. Videos of at least 10 MiB are
 * compressed before upload. onCreate wires the buttons and restores a persisted compressed file.
 * handleIntent and onActivityResult set selectedUri and selectedMimeType and call displayPreview.
 * prepareAndUpload either sends lastPreparedFile again or prepares a file on a worker thread, then
 * goes through startUploadProcess to performUpload, whose OkHttp callback resets the UI and shows
 * either the URL or an error.
 */
package de.lanvelio.imagehost;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.iceteck.silicompressorr.SiliCompressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * This preferences file holds only the path of the last compressed video. loadLastFile can
     * then offer that video again after a restart without compressing it again.
     */
    private static final String PREFS_NAME = "UploadPrefs";
    private static final String KEY_LAST_PATH = "lastFilePath";

    private static final String UPLOAD_URL = "https://files.example/imagehost/upload_image.php";
    private static final String CHANNEL_ID = "upload_notifications";
    /**
     * Identifies the runtime permission request sent by checkAndRequestPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;
    /**
     * Matched in onActivityResult to recognise the result that comes back from the picker.
     */
    private static final int PICK_FILE_REQUEST = 1;

    /**
     * TARGET_WIDTH and TARGET_HEIGHT are passed to the compressor as the output frame size.
     */
    private static final int TARGET_WIDTH = 1920;
    private static final int TARGET_HEIGHT = 1080;
    // Videos smaller than this are uploaded as they are, larger ones are compressed first
    private static final long LIMIT_DIRECT_UPLOAD = 10 * 1024 * 1024;

    /**
     * All view fields are filled once by initViews and must not be touched before it runs.
     */
    private ImageView ivPreview;
    private TextView tvFileName, tvPercent;
    private ProgressBar progressBar;
    private View progressLayout;
    private View previewContainer;
    private Button btnSelect, btnUpload;
    private TextView tvVersion;

    private View resultLayout;
    private TextView tvResultUrl;
    private ImageButton btnShare;

    /**
     * selectedUri and selectedMimeType describe the source chosen through the picker or a share
     * intent.
     */
    private Uri selectedUri;
    private String selectedMimeType;
    /**
     * This is the cache copy or compressed output that is ready for upload. While it is non-null,
     * prepareAndUpload uploads it directly and ignores selectedUri. Worker threads write it and
     * the UI thread reads it.
     */
    private File lastPreparedFile;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A smallest width of 600dp or more, for example 800 on a tablet, lets the sensor rotate
        // the screen. A phone at 360 stays locked to portrait.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout must be inflated before initViews, because findViewById needs it. initViews
        // must run before the calls that follow it, since they all touch views.
        setContentView(R.layout.activity_main);

        initViews();
        checkAndRequestPermissions();
        createNotificationChannel();

        String versionName = "1.8";
        tvVersion.setText(getString(R.string.version_prefix) + " " + versionName);

        btnSelect.setOnClickListener(v -> openFilePicker());
        btnUpload.setOnClickListener(v -> prepareAndUpload());

        // loadLastFile runs before handleIntent so that a shared file wins. displayPreview then
        // clears the restored file and its stored path.
        loadLastFile();
        handleIntent(getIntent());
    }

    private void initViews() {
        ivPreview = findViewById(R.id.iv_preview);
        tvFileName = findViewById(R.id.tv_file_name);
        tvPercent = findViewById(R.id.tv_percent);
        progressBar = findViewById(R.id.pb_upload);
        progressLayout = findViewById(R.id.progress_layout);
        previewContainer = findViewById(R.id.preview_container);
        btnSelect = findViewById(R.id.btn_select_file);
        btnUpload = findViewById(R.id.btn_upload);
        tvVersion = findViewById(R.id.tv_version_footer);
        resultLayout = findViewById(R.id.result_layout);
        tvResultUrl = findViewById(R.id.tv_result_url);
        btnShare = findViewById(R.id.btn_share);
    }

    /**
     * The preview and the enabled upload button appear only if the stored file still exists on
     * disk.
     */
    private void loadLastFile() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastPath = prefs.getString(KEY_LAST_PATH, null);
        if (lastPath != null) {
            lastPreparedFile = new File(lastPath);
            if (lastPreparedFile.exists()) {
                previewContainer.setVisibility(View.VISIBLE);
                tvFileName.setText(lastPreparedFile.getName());
                btnUpload.setText(R.string.btn_select_next);
                btnUpload.setEnabled(true);
                // No thumbnail is rebuilt for a restored file, so a generic system icon stands in.
                ivPreview.setImageResource(android.R.drawable.ic_menu_save);
            }
        }
    }

    /**
     * Only ACTION_SEND is handled. Any other action leaves the current selection unchanged.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // API 33 added the typed getParcelableExtra. Older versions use the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                selectedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                selectedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            // The type comes from the sending app's intent rather than from the content resolver.
            selectedMimeType = intent.getType();
            displayPreview();
        }
    }

    private void displayPreview() {
        if (selectedUri == null) return;
        // Clearing the stored path and the field matters because prepareAndUpload prefers
        // lastPreparedFile. Without this step, the old file would be uploaded instead of the newly
        // chosen one.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(KEY_LAST_PATH).apply();
        lastPreparedFile = null;
        tvFileName.setVisibility(View.VISIBLE);
        tvFileName.setText(getFileName(selectedUri));
        previewContainer.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        btnUpload.setEnabled(true);
        btnUpload.setText(R.string.btn_upload);

        // The MIME prefix picks the preview. "video/mp4" gets a thumbnail, "image/png" is loaded
        // from its URI, and null or anything else gets the generic icon. If no thumbnail can be
        // made, the previous image stays in place.
        if (selectedMimeType != null && selectedMimeType.startsWith("video")) {
            Bitmap thumbnail = getVideoThumbnail(selectedUri);
            if (thumbnail != null) ivPreview.setImageBitmap(thumbnail);
        } else if (selectedMimeType != null && selectedMimeType.startsWith("image")) {
            ivPreview.setImageURI(selectedUri);
        } else {
            ivPreview.setImageResource(android.R.drawable.ic_menu_save);
        }
    }

    private void prepareAndUpload() {
        if (selectedUri == null && lastPreparedFile == null) return;

        // This is the re-upload path for a file already in the cache. For a compressed video
        // restored after a restart, selectedMimeType is null, so the file is sent as
        // application/octet-stream.
        if (lastPreparedFile != null) {
            startUploadProcess(lastPreparedFile, lastPreparedFile.getName(),
                    (selectedMimeType == null ? "application/octet-stream" : selectedMimeType));
            return;
        }

        // Both buttons stay disabled while the file is prepared, so a second tap cannot start a
        // parallel preparation. resetUI enables them again.
        btnUpload.setEnabled(false);
        btnSelect.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);

        if (selectedMimeType != null && selectedMimeType.startsWith("video")) {
            processVideoWithPassthroughCheck(selectedUri, selectedMimeType);
        } else {
            // Everything that is not a video is copied unchanged, on a worker thread because
            // copying blocks, and uploaded with its reported type. A copy failure shows file_error
            // and re-enables the buttons.
            new Thread(() -> {
                try {
                    String fileName = getFileName(selectedUri);
                    File originalFile = getFileFromUri(selectedUri, fileName);
                    lastPreparedFile = originalFile;
                    runOnUiThread(() -> startUploadProcess(originalFile, originalFile.getName(), selectedMimeType));
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        showErrorInResult(getString(R.string.file_error));
                        resetUI();
                    });
                }
            }).start();
        }
    }

    private void processVideoWithPassthroughCheck(Uri videoUri, String mimeType) {
        String fileName = getFileName(videoUri);
        // Compressed output goes into its own subdirectory of the cache.
        File outDir = new File(getCacheDir(), "compressed_videos");
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        new Thread(() -> {
            try {
                // available() tells only what can be read without blocking, so the bytes are
                // counted, up to the limit.
                long originalSize = 0;
                try (InputStream is = getContentResolver().openInputStream(videoUri)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (originalSize < LIMIT_DIRECT_UPLOAD && (read = is.read(buffer)) != -1) originalSize += read;
                }

                // The direct path does not persist its copy's location. Only the compressed result
                // is stored in preferences.
                if (originalSize < LIMIT_DIRECT_UPLOAD) {
                    lastPreparedFile = getFileFromUri(videoUri, fileName);
                    runOnUiThread(() -> startUploadProcess(lastPreparedFile, fileName, mimeType));
                    return;
                }

                // The compressor reports no progress here, so the bar switches to indeterminate
                // and the percentage shows dots.
                runOnUiThread(() -> {
                    progressBar.setIndeterminate(true);
                    tvPercent.setText("...");
                });

                // Compression blocks this worker thread until it returns the path of the output
                // file.
                String outPath = SiliCompressor.with(this).compressVideo(
                        videoUri, outDir.getAbsolutePath(), TARGET_WIDTH, TARGET_HEIGHT, 4000000);

                lastPreparedFile = new File(outPath);
                // The path is persisted so that after a failed upload or a restart, loadLastFile
                // can offer the compressed file without compressing it again. It is removed once
                // an upload succeeds.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_LAST_PATH, outPath).apply();

                runOnUiThread(() -> {
                    progressBar.setIndeterminate(false);
                    // The compressed output is sent as video/mp4 whatever the source type was.
                    startUploadProcess(lastPreparedFile, fileName, "video/mp4");
                });

            } catch (Exception e) {
                // Any exception, whether while counting, copying or compressing, falls back to
                // uploading an uncompressed copy of the original.
                handleFallback(videoUri, fileName, mimeType);
            }
        }).start();
    }

    /**
     * Runs on the worker thread that failed, so the blocking copy stays off the UI thread. Only
     * the UI updates are posted to the main thread.
     */
    private void handleFallback(Uri uri, String fileName, String mimeType) {
        try {
            lastPreparedFile = getFileFromUri(uri, fileName);
            runOnUiThread(() -> {
                progressBar.setIndeterminate(false);
                startUploadProcess(lastPreparedFile, fileName, mimeType);
            });
        } catch (IOException ex) {
            runOnUiThread(() -> {
                showErrorInResult(getString(R.string.file_error));
                resetUI();
            });
        }
    }

    private void performUpload(File file, String fileName, String mimeType) {
        OkHttpClient client = new OkHttpClient();
        // ProgressRequestBody already posts each percentage to the main looper, so runOnUiThread
        // here runs the update straight away.
        ProgressRequestBody requestBody = new ProgressRequestBody(file, mimeType, percent -> runOnUiThread(() -> {
            progressBar.setProgress(percent);
            tvPercent.setText(percent + "%");
        }));

        // The file always goes in the form field "image", videos included. A fixed "source" field
        // is added next to it.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", fileName, requestBody)
                .addFormDataPart("source", "app")
                .build();

        Request request = new Request.Builder().url(UPLOAD_URL).post(multipartBody).build();
        // enqueue sends the request on OkHttp's own thread. Both callbacks therefore switch to the
        // UI thread before touching any view.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    showErrorInResult(getString(R.string.upload_error, e.getMessage()));
                    // lastPreparedFile is left set after a failure, so the next tap retries the
                    // same file without preparing it again.
                    btnUpload.setText(R.string.btn_select_change);
                    resetUI();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseData;
                try {
                    // The body is read on the callback thread before switching to the UI thread,
                    // because string() blocks.
                    responseData = response.body().string();
                } catch (IOException e) {
                    // A connection lost while the body is read is a network failure too.
                    onFailure(call, e);
                    return;
                }
                // Success depends only on a "url" key in the JSON body. {"url":…} shows the
                // result. A JSON object without that key, or a body that is not JSON, shows
                // parse_error.
                runOnUiThread(() -> {
                    resetUI();
                    try {
                        JSONObject json = new JSONObject(responseData);
                        if (json.has("url")) {
                            // The stored path is removed on success so a restart does not offer
                            // the file that was already uploaded.
                            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(KEY_LAST_PATH).apply();
                            showResult(json.getString("url"));
                            sendShareNotification(json.getString("url"));
                        } else showErrorInResult(getString(R.string.parse_error));
                    } catch (Exception e) {
                        showErrorInResult(getString(R.string.parse_error));
                    }
                });
            }
        });
    }

    private void showResult(String url) {
        resultLayout.setVisibility(View.VISIBLE);
        tvResultUrl.setText(url);
        tvResultUrl.setTextColor(getColorFromAttr(R.attr.colorStatusSuccess));
        btnShare.setVisibility(View.VISIBLE);
        // The listener is replaced on each call, so sharing always uses the URL shown most
        // recently.
        btnShare.setOnClickListener(v -> {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_chooser_title)));
        });
    }

    private void showErrorInResult(String message) {
        resultLayout.setVisibility(View.VISIBLE);
        tvResultUrl.setText(message);
        tvResultUrl.setTextColor(getColorFromAttr(R.attr.colorStatusError));
        // Hiding the share button on an error keeps the last successful URL from being shared
        // under an error message.
        btnShare.setVisibility(View.GONE);
    }

    @ColorInt
    private int getColorFromAttr(int attr) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value, so data holds
        // the colour int itself.
        getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any type can be chosen. onActivityResult then resolves the actual MIME type from the
        // content resolver.
        intent.setType("*/*");
        startActivityForResult(intent, PICK_FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result is ignored and keeps the current selection.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedUri = data.getData();
            selectedMimeType = getContentResolver().getType(selectedUri);
            displayPreview();
        }
    }

    private void startUploadProcess(File file, String fileName, String mimeType) {
        // Every caller is already on the UI thread, so this block runs at once, before the request
        // is enqueued.
        runOnUiThread(() -> {
            btnUpload.setEnabled(false);
            btnSelect.setEnabled(false);
            progressLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        });
        performUpload(file, fileName, mimeType);
    }

    /**
     * Must run on the UI thread. The result area is left as it is.
     */
    private void resetUI() {
        progressLayout.setVisibility(View.GONE);
        btnUpload.setEnabled(true);
        btnSelect.setEnabled(true);
    }

    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) result = cursor.getString(index);
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private Bitmap getVideoThumbnail(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            // Takes the sync frame nearest to one second (1000000 microseconds). Any failure
            // returns null, and displayPreview keeps its previous image.
            return retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // The retriever is released in every case. The checked IOException that release
                // can throw is ignored.
                retriever.release();
            } catch (IOException ignored){}
        }
    }

    private File getFileFromUri(Uri uri, String fileName) throws IOException {
        // Only the last path segment is used so the copy stays inside the cache directory
        File tempFile = new File(getCacheDir(), new File(fileName).getName());
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, read);
        }
        return tempFile;
    }

    private void createNotificationChannel() {
        // From API 26 onward a notification must belong to a channel. Creating a channel with an
        // existing ID again leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Upload Status", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    private void sendShareNotification(String url) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT makes the pending intent carry the
        // newest URL. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(getString(R.string.upload_success))
                .setContentText(getString(R.string.content_desc_share))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed ID 1 means each new success notification replaces the previous one.
        if (nm != null) nm.notify(1, builder.build());
    }

    /**
     * The request is asynchronous, and startup continues without waiting for the user's answer.
     * From API 33, the image and video media permissions are requested together whenever the image
     * permission is missing.
     */
    private void checkAndRequestPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }
}
