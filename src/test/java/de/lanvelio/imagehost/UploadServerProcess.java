package de.lanvelio.imagehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Runs the upload server stand-in as the README starts it, and reads what it prints. */
class UploadServerProcess implements AutoCloseable {

    final File dir;
    private final Process process;
    private final BufferedReader output;

    UploadServerProcess() throws IOException {
        dir = Files.createTempDirectory("uploads").toFile();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/UploadServer.java", dir.getPath()).redirectErrorStream(true).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = output.readLine();
        if (first == null || !first.startsWith("listening")) throw new IOException("stand-in did not start: " + first);
    }

    /** The stored file of the next upload; its line says "stored NAME TYPE SIZE". */
    String[] nextUpload() throws IOException {
        return output.readLine().split(" ");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
