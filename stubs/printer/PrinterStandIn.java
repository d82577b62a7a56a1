/*
 * Stand-in for the network receipt printer (ESC/POS on raw TCP port 9100) and the cash drawer
 * wired to it, for running the POS without the hardware. Not part of the program's build.
 *
 *   java stubs/printer/PrinterStandIn.java <dir> [port]      (port 9100 when left out)
 *
 * Listens on 127.0.0.1. Each connection is one job: its bytes are read to the end and kept as
 * <dir>/job-NNNN.bin, with job-NNNN.txt beside it where the ESC/POS commands show as tags
 * ([INIT], [CUT], [DRAWER OPEN], ...) and the text between them is decoded as GBK, the program's
 * default printer charset (the .txt is written in UTF-8). Point the printer's IP in HARDWARE at
 * 127.0.0.1.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** A TCP printer that files each job as raw bytes and as readable text. */
public class PrinterStandIn {
    private static final Charset TEXT = Charset.forName("GBK");
    private static final AtomicInteger jobs = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/printer/PrinterStandIn.java <dir> [port]");
            System.exit(2);
        }
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("printer stand-in on 127.0.0.1:" + port + ", jobs in " + dir.toAbsolutePath());
            while (true) {
                Socket socket = server.accept();
                // numbered as the connections arrive, the order the program sent the jobs in
                String name = String.format("job-%04d", jobs.incrementAndGet());
                new Thread(() -> receive(socket, dir, name)).start();
            }
        }
    }

    private static void receive(Socket socket, Path dir, String name) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] data = in.readAllBytes();
            Files.write(dir.resolve(name + ".bin"), data);
            Files.writeString(dir.resolve(name + ".txt"), render(data), StandardCharsets.UTF_8);
            System.out.println(name + ": " + data.length + " bytes from " + s.getInetAddress().getHostAddress());
        } catch (IOException e) {
            System.err.println("job failed: " + e);
        }
    }

    /** The job with its commands as tags and its text decoded. */
    static String render(byte[] b) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            int n = i + 1 < b.length ? b[i + 1] & 0xFF : -1;
            String tag = null;
            int len = 1;
            if (c == 0x1B && n == 0x40) { tag = "[INIT]"; len = 2; }
            else if (c == 0x1B && n == 0x21 && i + 2 < b.length) { tag = "[MODE " + u(b[i + 2]) + "]"; len = 3; }
            else if (c == 0x1B && n == 0x70 && i + 4 < b.length) { tag = "[DRAWER OPEN]"; len = 5; }
            else if (c == 0x1B && n == 0x42 && i + 3 < b.length) { tag = "[BEEP]"; len = 4; }
            else if (c == 0x1D && n == 0x21 && i + 2 < b.length) { tag = "[SIZE " + u(b[i + 2]) + "]"; len = 3; }
            else if (c == 0x1D && n == 0x4C && i + 3 < b.length) {
                // the program sends a left margin before every line; a margin of 0 is not shown
                int dots = u(b[i + 2]) + 256 * u(b[i + 3]);
                tag = dots == 0 ? "" : "[LEFT " + dots + "]";
                len = 4;
            }
            else if (c == 0x1D && n == 0x56 && i + 2 < b.length) {
                // GS V m, with a feed byte n when m is 65 or 66
                tag = "[CUT]";
                len = u(b[i + 2]) == 65 || u(b[i + 2]) == 66 ? 4 : 3;
            }
            else if (c == 0x1D && n == 0x77 && i + 2 < b.length) { tag = "[QR WIDTH " + u(b[i + 2]) + "]"; len = 3; }
            else if (c == 0x1D && n == 0x6B && i + 6 < b.length && u(b[i + 2]) == 0x61) {
                int dataLen = u(b[i + 5]) + 256 * u(b[i + 6]);
                int end = Math.min(b.length, i + 7 + dataLen);
                tag = "[QR " + new String(b, i + 7, end - i - 7, TEXT) + "]";
                len = end - i;
            }
            else if (c == 0x0C) { tag = "[FF]"; }
            else if ((c == 0x1B || c == 0x1D) && n >= 0) { tag = String.format("[%s %02X]", c == 0x1B ? "ESC" : "GS", n); len = 2; }
            if (tag == null) {
                text.write(c);
            } else {
                out.append(new String(text.toByteArray(), TEXT));
                text.reset();
                out.append(tag);
            }
            i += Math.min(len, b.length - i);
        }
        out.append(new String(text.toByteArray(), TEXT));
        return out.toString();
    }

    private static int u(byte v) {
        return v & 0xFF;
    }
}
