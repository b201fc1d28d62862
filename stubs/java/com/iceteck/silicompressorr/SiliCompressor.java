package com.iceteck.silicompressorr;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the SiliCompressor video compressor, which no package registry serves. It has only
 * the members that MainActivity calls and hands the work on to ffmpeg.
 */
public class SiliCompressor {

    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context;
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    /**
     * Scales the video to fit within width x height (never enlarging it) at the given bit rate
     * into a new .mp4 in destinationDir and returns that file's path. Throws when ffmpeg fails.
     */
    public String compressVideo(Uri videoUri, String destinationDir, int width, int height, int bitrate)
            throws IOException, InterruptedException {
        File input = File.createTempFile("source", null, new File(destinationDir));
        File output = File.createTempFile("VID_", ".mp4", new File(destinationDir));
        try {
            try (InputStream in = context.getContentResolver().openInputStream(videoUri);
                 FileOutputStream out = new FileOutputStream(input)) {
                in.transferTo(out);
            }
            String scale = "scale='min(iw," + width + ")':'min(ih," + height + ")'"
                    + ":force_original_aspect_ratio=decrease:force_divisible_by=2";
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", input.getPath(),
                    "-vf", scale, "-c:v", "libx264", "-preset", "veryfast", "-b:v", String.valueOf(bitrate),
                    "-c:a", "aac", output.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (ffmpeg.waitFor() != 0) {
                output.delete();
                throw new IOException("ffmpeg could not compress " + videoUri);
            }
            return output.getPath();
        } finally {
            input.delete();
        }
    }
}
