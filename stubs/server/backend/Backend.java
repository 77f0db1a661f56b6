// Working replacement for the app's backend server (a server that can't be had), for the runs and tests on this
// machine. It serves a catalogue of audio files: srch/?c=&q= lists the entries whose title contains q (any case),
// mm/?id= answers the https url of an entry's audio, and that url, on the host r1.lanrevex.test (this machine
// through stubs/hosts), serves the file's bytes over TLS with a certificate that start() makes this JVM trust.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class Backend {

    public static final String AUDIO_HOST = "r1.lanrevex.test";

    private final Map<String, String> titles = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final MockWebServer api = new MockWebServer();
    private final MockWebServer audio = new MockWebServer();

    /** An entry; one with a null id is listed with no video id, as a channel is. */
    public Backend add(String id, String title, File file) {
        titles.put(id, title);
        files.put(id, file);
        return this;
    }

    public void start() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(AUDIO_HOST).build();
        audio.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        audio.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                File file = files.get(request.getRequestUrl().pathSegments().get(1));
                try {
                    return file == null ? new MockResponse().setResponseCode(404)
                            : new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                String path = url.encodedPath();
                if (path.equals("/srch/")) {
                    return new MockResponse().setBody(search(url.queryParameter("q")));
                }
                String id = url.queryParameter("id");
                if (path.equals("/mm/") && titles.containsKey(id)) {
                    return new MockResponse().setBody(audioUrl(id));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        audio.start();
        api.start();
    }

    /** The base url of srch/ and mm/, for Constants.BASE_URL. */
    public String baseUrl() {
        return api.url("/").toString();
    }

    /** The https url that mm/ answers for an entry. */
    public String audioUrl(String id) {
        return "https://" + AUDIO_HOST + ":" + audio.getPort() + "/audio/" + id;
    }

    public void shutdown() throws IOException {
        api.shutdown();
        audio.shutdown();
    }

    private String search(String query) {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, String> entry : titles.entrySet()) {
            if (entry.getValue().toLowerCase(Locale.ROOT).contains(String.valueOf(query).toLowerCase(Locale.ROOT))) {
                JsonObject id = new JsonObject();
                id.addProperty("videoId", entry.getKey());
                JsonObject snippet = new JsonObject();
                snippet.addProperty("title", entry.getValue());
                JsonObject item = new JsonObject();
                item.add("id", id);
                item.add("snippet", snippet);
                items.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer.toString();
    }
}
