import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the upload server behind https://files.example/imagehost/upload_image.php, which
 * can't be had here. It serves HTTPS on 127.0.0.1:443 with the key store that the build makes for
 * files.example, stores the "image" part of each multipart POST under a new name that keeps the
 * file's extension and answers {"url": ...} for it; without such a part the answer has no "url".
 * Each stored upload is printed as a line: "stored NAME TYPE SIZE".
 *
 * Start: java stubs/server/UploadServer.java [storage dir] [key store]
 */
public class UploadServer {

    private static final String BASE_URL = "https://files.example/imagehost/";
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type: *([^\\r\\n]+)");

    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "target/uploads"));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args.length > 1 ? args[1] : "target/files.example.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/imagehost/upload_image.php", exchange -> handle(exchange, dir));
        server.start();
        System.out.println("listening on 127.0.0.1:443, storing in " + dir);
    }

    private static void handle(HttpExchange exchange, Path dir) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply = "{\"error\":\"no image part\"}";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (exchange.getRequestMethod().equals("POST") && b != -1) {
            byte[] delimiter = ("--" + type.substring(b + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start != -1) {
                // A part: delimiter, CRLF, headers, empty line, content, CRLF, next delimiter
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = headersEnd == -1 ? -1 : indexOf(body, delimiter, headersEnd);
                if (next == -1) break;
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Matcher fileName = FILE_NAME.matcher(headers);
                if (headers.contains("name=\"image\"") && fileName.find()) {
                    String original = fileName.group(1);
                    int dot = original.lastIndexOf('.');
                    String name = UUID.randomUUID() + (dot == -1 ? "" : original.substring(dot));
                    byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                    Files.write(dir.resolve(name), content);
                    Matcher partType = PART_TYPE.matcher(headers);
                    System.out.println("stored " + name + " " + (partType.find() ? partType.group(1) : "-")
                            + " " + content.length);
                    reply = "{\"url\":\"" + BASE_URL + name + "\"}";
                    break;
                }
                start = next;
            }
        }
        byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
