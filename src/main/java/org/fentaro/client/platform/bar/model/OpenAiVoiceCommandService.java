package org.fentaro.client.platform.bar.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.UUID;

import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONObject;

/**
 * The voice search's barcode mode: a recording is transcribed by an OpenAI-style speech-to-text
 * service (settings OpenAiTranscriptionUrl and OpenAiApiKey) and its digits end a barcode.
 */
public final class OpenAiVoiceCommandService {
    private static final String DEFAULT_URL = "https://api.openai.com/v1/audio/transcriptions";
    private static final String MODEL = "whisper-1";
    private static OpenAiVoiceCommandService instance;

    private OpenAiVoiceCommandService() {}

    public static synchronized OpenAiVoiceCommandService getInstance() {
        if (instance == null) instance = new OpenAiVoiceCommandService();
        return instance;
    }

    /** The speech-to-text engine of barcode mode, as shown to the user. */
    public String getDiagnosticTranscriber() {
        return "OpenAI " + MODEL + "（" + url() + "）";
    }

    /** Records one utterance (VoiceRecorder, so its Stop ends it) and returns the service's text. */
    public String recordDiagnosticTranscript(boolean barcodeSuffix) throws Exception {
        File wav = VoiceRecorder.recordWav(12);
        try {
            return transcribe(wav);
        } finally {
            Files.deleteIfExists(wav.toPath());
        }
    }

    /** The search words of a text: the barcode digits in suffix mode (throws when there are none). */
    public String diagnosticKeyword(String text, boolean suffix) {
        if (suffix) return BarcodeSuffixSearch.normalizeDigits(text);
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /** The products whose barcode ends with the digits of the text. */
    public List<ProductMatch> diagnosticSearch(String text, boolean suffix) throws Exception {
        if (!suffix) throw new IllegalArgumentException("Product names are matched by LocalMenuVoiceSearch.");
        try (Connection conn = PIMDBModel.getConnection()) {
            return BarcodeSuffixSearch.find(conn, text);
        }
    }

    /** POSTs the WAV as multipart/form-data (file, model) and returns the "text" of the JSON reply. */
    private String transcribe(File wav) throws IOException {
        String boundary = "----voice" + UUID.randomUUID();
        HttpURLConnection con = (HttpURLConnection) new URL(url()).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(10_000);
            con.setReadTimeout(60_000);
            con.setRequestProperty("Authorization", "Bearer " + setting("OpenAiApiKey", ""));
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = con.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n" + MODEL
                        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + wav.getName() + "\"\r\nContent-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                Files.copy(wav.toPath(), out);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            String body = read(code < 400 ? con.getInputStream() : con.getErrorStream());
            if (code != 200) throw new IOException("Transcription failed (HTTP " + code + "): " + body);
            return new JSONObject(body).optString("text", "").trim();
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static String url() {
        return setting("OpenAiTranscriptionUrl", DEFAULT_URL);
    }

    private static String setting(String key, String fallback) {
        Object value = CustOpts.custOps.getValue(key);
        return value == null || value.toString().trim().isEmpty() ? fallback : value.toString().trim();
    }

    /** A product found by a voice search: id, name, barcode, stock and match score. */
    public static class ProductMatch {
        private final int id;
        private final String subject;
        private final int stock;
        public double score;
        public String barcode;

        public ProductMatch(int id, String subject, int stock) {
            this.id = id;
            this.subject = subject;
            this.stock = stock;
        }

        public int getId() { return id; }

        public String getSubject() { return subject; }

        public String getBarcode() { return barcode; }

        public double getScore() { return score; }
    }
}
