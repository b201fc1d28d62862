package de.lanvelio.imagehost;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Diese Klasse ist ein spezieller Body-Typ für OkHttp.
 * Sie liest die Datei stückweise ein und meldet den Fortschritt zurück.
 */
public class ProgressRequestBody extends RequestBody {

    // Das Interface, um dem Haupt-Thread mitzuteilen, wie viel Prozent erledigt sind
    public interface UploadCallback {
        /**
         * Called on the main thread with values from 0 to 100.
         */
        void onProgressUpdate(int percentage);
    }

    /**
     * The file must not change during an upload, because contentLength and writeTo each read its
     * length separately.
     */
    private File mFile;
    private String mMediaType;
    private UploadCallback mListener;

    // Die 2048 ist eine "Puffergröße" in Bytes. 2048 bedeutet 2 Kilobytes.
    // Das heißt: Wir schreiben immer Blöcke von bis zu 2 KB, statt alles auf einmal.
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public ProgressRequestBody(File file, String mediaType, UploadCallback listener) {
        this.mFile = file;
        this.mMediaType = mediaType;
        this.mListener = listener;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        // A type string that cannot be parsed yields null, so the part is sent without a
        // Content-Type.
        return MediaType.parse(mMediaType);
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    /**
     * OkHttp ruft diese Methode auf, um die Daten in den "sink" (den Netzwerkpuffer) zu schreiben.
     */
    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // Example: for a 5,000-byte file, the first 2,048-byte chunk reports 2048 * 100 / 5000 =
        // 40, using integer division. An empty file never enters the loop, so nothing is divided
        // by zero.
        long fileLength = mFile.length();      // Gesamtgröße in Bytes
        long uploaded = 0;                     // Wie viel wurde schon hochgeladen? (Zähler)

        // Wir öffnen die Datei zum Lesen
        try (FileInputStream fis = new FileInputStream(mFile)) {
            // Ein "Schaufel" (Array), um Daten aus der Datei zu holen. Größe: 2048 Bytes.
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            int read; // Zähler: Wie viele Bytes wurden gerade in "buffer" gelesen?

            // Wir brauchen einen Handler, um Änderungen ins Haupt-Thread zu senden
            Handler handler = new Handler(Looper.getMainLooper());

            // SOLANGE wir noch Daten in der Datei gefunden haben (-1 bedeutet Dateiende)...
            // Wir lesen ein Stück (bis zu 2048 Bytes) in die "buffer" (Schaufel) und speichern wie viel es war in "read".
            while ((read = fis.read(buffer)) != -1) {

                // Wir haben gerade "read" Bytes gelesen. Wir addieren das zu unserem Gesamt-Zähler hinzu.
                uploaded += read;

                // Rechenaufgabe: (Schon hochgeladen * 100) / (Gesamtgröße) = Prozent
                int progress = (int) ((uploaded * 100) / fileLength);

                // Wir melden den Prozentwert an den Listener
                // Wir nutzen "post", damit es im Haupt-Thread passiert (UI darf nur dort geändert werden)
                // The percentage is posted before the chunk is written, so the displayed value
                // runs slightly ahead of the bytes actually sent.
                handler.post(() -> mListener.onProgressUpdate(progress));

                // Jetzt schicken wir das Stück "buffer" mit der Größe "read" in den sink
                sink.write(buffer, 0, read);
            }
        }
    }
}
