/*
 * Stand-in for the provincial sales-recording service (WEB-SRM of Revenu Québec) that the POS's
 * MevUtils talks to, for running the program without that service. Not part of the program's build.
 *
 *   java stubs/websrm/WebSrmStandIn.java <dir> [port]      (port 8095 when left out)
 *
 * Listens on 127.0.0.1; set the POS setting webSrmUrl=http://127.0.0.1:<port>/ . On its first
 * start it makes its own certificate authority (<dir>/ca.p12, with the JDK's keytool).
 *   POST /certificats  {"reqCertif":{"modif":"REM"|"AJO","csr":<base64 PKCS#10>}} signs the request
 *                      and answers {"ProchainCasEssai","CertificatMEVWEB","Certificat","IdApprl"}
 *                      (certificates as base64 DER); {"modif":"SUP","noSerie":<hex>} deletes it.
 *   POST /transaction  a transaction; header SIGNATRANSM (base64 ECDSA signature of the body) is
 *                      checked with the issued certificate whose SHA-1 thumbprint is in
 *                      EMPRCERTIFTRANSM. Accepted ones are kept as <dir>/received/trans-NNNN.json.
 *   POST /document     a user document "RT=..;TQ=..;...;SI=..;EM=..;AD=..": SI is checked over
 *                      RT TQ UT NO MT DF AN SN SV SS SF SP ST IA IS VR DR with the certificate of
 *                      thumbprint EM; kept as <dir>/received/doc-NNNN.txt, answered {"noDoc":N}.
 * Refusals answer HTTP 400 {"erreur": "..."}. Issued certificates are <dir>/certs/<thumbprint>.cer.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A local WEB-SRM: certifies device keys, then takes signed transactions and user documents. */
public class WebSrmStandIn {
    private static Path dir;
    private static final String STOREPASS = "standin";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/websrm/WebSrmStandIn.java <dir> [port]");
            System.exit(2);
        }
        dir = Paths.get(args[0]).toAbsolutePath();
        Files.createDirectories(dir.resolve("certs"));
        Files.createDirectories(dir.resolve("received"));
        if (!Files.exists(dir.resolve("ca.p12"))) {
            keytool("-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "ca", "-dname", "CN=WEB-SRM stand-in",
                    "-validity", "3650", "-ext", "bc:c");
            keytool("-exportcert", "-alias", "ca", "-file", dir.resolve("ca.cer").toString());
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8095;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/certificats", ex -> handle(ex, WebSrmStandIn::certificats));
        server.createContext("/transaction", ex -> handle(ex, WebSrmStandIn::transaction));
        server.createContext("/document", ex -> handle(ex, WebSrmStandIn::document));
        server.start();
        System.out.println("WEB-SRM stand-in listening on http://127.0.0.1:" + port + "/ (files in " + dir + ")");
    }

    interface Handler { String answer(String body, HttpExchange ex) throws Exception; }

    private static synchronized void handle(HttpExchange ex, Handler h) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        try {
            answer = h.answer(body, ex);
        } catch (Exception e) {
            code = 400;
            answer = "{\"erreur\": \"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
        }
        System.out.println(ex.getRequestURI() + " -> " + code + " " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String certificats(String body, HttpExchange ex) throws Exception {
        String modif = field(body, "modif");
        if ("SUP".equals(modif)) {
            String serial = field(body, "noSerie");
            try (var files = Files.list(dir.resolve("certs"))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    if (cert(Files.readAllBytes(p)).getSerialNumber().toString(16).equalsIgnoreCase(serial)) {
                        Files.delete(p);
                        return "{\"supprime\": \"" + serial + "\"}";
                    }
                }
            }
            throw new Exception("no certificate with serial " + serial);
        }
        Path csr = Files.createTempFile(dir, "csr", ".pem");
        Path out = Files.createTempFile(dir, "cert", ".cer");
        Files.writeString(csr, "-----BEGIN NEW CERTIFICATE REQUEST-----\n" + field(body, "csr") + "\n-----END NEW CERTIFICATE REQUEST-----\n");
        try {
            keytool("-gencert", "-alias", "ca", "-infile", csr.toString(), "-outfile", out.toString(), "-validity", "365");
            byte[] der = Files.readAllBytes(out);
            Files.write(dir.resolve("certs").resolve(thumbprint(der) + ".cer"), der);
            long n;
            try (var files = Files.list(dir.resolve("certs"))) { n = files.count(); }
            String id = String.format("0000-0000-%04d", n);
            Base64.Encoder b64 = Base64.getEncoder();
            return "{\"ProchainCasEssai\": \"000.000\", \"CertificatMEVWEB\": \"" + b64.encodeToString(Files.readAllBytes(dir.resolve("ca.cer")))
                    + "\", \"Certificat\": \"" + b64.encodeToString(der) + "\", \"IdApprl\": \"" + id + "\"}";
        } finally {
            Files.deleteIfExists(csr);
            Files.deleteIfExists(out);
        }
    }

    private static String transaction(String body, HttpExchange ex) throws Exception {
        verify(ex.getRequestHeaders().getFirst("EMPRCERTIFTRANSM"), body, ex.getRequestHeaders().getFirst("SIGNATRANSM"));
        Path saved = save("trans", ".json", body);
        return "{\"noTrans\": \"" + field(body, "noTrans") + "\", \"fichier\": \"" + saved.getFileName() + "\"}";
    }

    private static String document(String body, HttpExchange ex) throws Exception {
        Map<String, String> doc = new LinkedHashMap<>();
        for (String part : body.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) doc.put(part.substring(0, eq), part.substring(eq + 1));
        }
        StringBuilder signed = new StringBuilder();
        for (String k : "RT TQ UT NO MT DF AN SN SV SS SF SP ST IA IS VR DR".split(" ")) signed.append(doc.get(k));
        verify(doc.get("EM"), signed.toString(), doc.get("SI"));
        Path saved = save("doc", ".txt", body);
        return "{\"noDoc\": " + saved.getFileName().toString().replaceAll("\\D", "").replaceFirst("^0+(?=.)", "") + "}";
    }

    /** Checks the base64 SHA256withECDSA signature of the text with the issued certificate of that thumbprint. */
    private static void verify(String thumbprint, String text, String signature) throws Exception {
        Path file = dir.resolve("certs").resolve(thumbprint + ".cer");
        if (thumbprint == null || !thumbprint.matches("[0-9a-f]{40}") || !Files.exists(file)) throw new Exception("unknown certificate " + thumbprint);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(cert(Files.readAllBytes(file)));
        s.update(text.getBytes(StandardCharsets.UTF_8));
        if (signature == null || !s.verify(Base64.getDecoder().decode(signature))) throw new Exception("invalid signature");
    }

    private static Path save(String prefix, String ext, String body) throws IOException {
        int n = 1;
        while (Files.exists(dir.resolve("received").resolve(String.format("%s-%04d%s", prefix, n, ext)))) n++;
        return Files.writeString(dir.resolve("received").resolve(String.format("%s-%04d%s", prefix, n, ext)), body);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static X509Certificate cert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static String thumbprint(byte[] der) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
    }

    /** Runs the JDK's keytool on the authority's keystore; a failure (e.g. a bad request signature) throws with its output. */
    private static void keytool(String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(java.util.List.of(args));
        cmd.addAll(java.util.List.of("-keystore", dir.resolve("ca.p12").toString(), "-storepass", STOREPASS, "-storetype", "PKCS12"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new Exception("keytool: " + output.trim());
    }
}
