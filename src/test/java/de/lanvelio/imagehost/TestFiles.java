package de.lanvelio.imagehost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/** Files for the tests to share or pick. */
class TestFiles {

    static File random(File dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return Files.write(new File(dir, name).toPath(), data).toFile();
    }

    /** A 2560x1440 video of over 10 MiB, made by ffmpeg. */
    static File video(File dir) throws IOException, InterruptedException {
        File video = new File(dir, "big.mp4");
        ffmpeg("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc2=size=2560x1440:rate=10", "-t", "1",
                "-vf", "noise=alls=30:allf=t", "-c:v", "mpeg4", "-b:v", "120M", video.getPath());
        return video;
    }

    /** Runs ffmpeg or ffprobe and returns what it printed. */
    static String ffmpeg(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        if (process.waitFor() != 0) throw new IOException(output);
        return output;
    }

    static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
