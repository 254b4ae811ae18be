package station;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local stand-in for the app's station backend and for the radio stations' stream servers.
 * It serves, from a data folder, on 127.0.0.1 only:
 * <ul>
 * <li>{@code GET /radios.json}: the station list ({@code data/radios.json}), what {@code app_radios_url} fetches;</li>
 * <li>{@code GET /logos/<file>}: the station logos ({@code data/logos/}), relative to the list's URL;</li>
 * <li>{@code GET /stream/<number>}: an endless MP3 stream ({@code data/streams/<number>.mp3} in a loop,
 * paced to its bitrate after a burst of about 3 s) with ICY headers and, when the request has
 * {@code Icy-MetaData: 1}, ICY metadata (song titles from {@code data/streams/<number>.txt}).</li>
 * </ul>
 * Everything else, and a missing file, is a 404. Responses are written by hand on a plain socket
 * because the ICY header names must stay lower case ({@code icy-metaint}).
 */
public final class StationServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA_DIR = "stubs/station/data";
    public static final int METAINT = 8192;

    private static final Map<Integer, StationServer> RUNNING = new HashMap<>();
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern NUMBER = Pattern.compile("\"number\"\\s*:\\s*(\\d+)");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File dataDir;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    /** Command line: {@code [dataDir [port]]}; serves until killed. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : DEFAULT_DATA_DIR);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StationServer s = start(dir, port);
        System.out.println("StationServer listening on http://127.0.0.1:" + s.getPort() + "/ data " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Starts a server (daemon threads) or returns the one already running in this JVM on that port. */
    public static synchronized StationServer start(File dataDir, int port) throws IOException {
        StationServer s = RUNNING.get(port);
        if (s == null) {
            s = new StationServer(dataDir, port);
            RUNNING.put(s.getPort(), s);
        }
        return s;
    }

    /** {@link #start(File, int)} with {@code stubs/station/data} (relative to the working directory) and port 8765. */
    public static StationServer start() throws IOException {
        return start(new File(DEFAULT_DATA_DIR), DEFAULT_PORT);
    }

    private StationServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(this::acceptLoop, "station-accept-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return server.getLocalPort(); }

    /** Base URL, e.g. {@code http://localhost:8765/}; the station list is at {@code baseUrl() + "radios.json"}. */
    public String baseUrl() { return "http://localhost:" + getPort() + "/"; }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        synchronized (StationServer.class) {
            if (RUNNING.get(getPort()) == this) RUNNING.remove(getPort());
        }
        try { server.close(); } catch (IOException ignored) { }
        for (Socket c : clients) {
            try { c.close(); } catch (IOException ignored) { }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                clients.add(c);
                Thread t = new Thread(() -> serve(c), "station-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = readLine(in);
            if (request == null) return;
            Map<String, String> headers = new HashMap<>();
            for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
                int i = l.indexOf(':');
                if (i > 0) headers.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            if (!parts[0].equals("GET")) {
                sendFile(out, null, null);
            } else if (path.equals("/radios.json")) {
                sendFile(out, new File(dataDir, "radios.json"), "application/json");
            } else if (path.matches("/logos/[\\w.-]+")) {
                sendFile(out, new File(new File(dataDir, "logos"), path.substring(7)), "image/png");
            } else if (path.matches("/stream/\\d{1,9}")) {
                stream(out, Integer.parseInt(path.substring(8)), "1".equals(headers.get("icy-metadata")));
            } else {
                sendFile(out, null, null);
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // client gone or server stopped: end quietly
        } finally {
            clients.remove(socket);
        }
    }

    private static void sendFile(OutputStream out, File f, String type) throws IOException {
        if (f == null || !f.isFile()) {
            byte[] body = "not found\n".getBytes(StandardCharsets.UTF_8);
            writeHead(out, "404 Not Found", "content-type: text/plain", "content-length: " + body.length);
            out.write(body);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        writeHead(out, "200 OK", "content-type: " + type, "content-length: " + body.length);
        out.write(body);
    }

    private void stream(OutputStream out, int number, boolean meta) throws IOException, InterruptedException {
        File mp3 = new File(dataDir, "streams/" + number + ".mp3");
        byte[] audio = mp3.isFile() ? Files.readAllBytes(mp3.toPath()) : new byte[0];
        int kbps = bitrateKbps(audio);
        if (kbps <= 0) {
            sendFile(out, null, null);
            return;
        }
        String genre = "";
        List<String> titles = new ArrayList<>();
        File txt = new File(dataDir, "streams/" + number + ".txt");
        if (txt.isFile()) {
            for (String l : Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8)) {
                if (l.startsWith("genre=")) genre = l.substring(6).trim();
                else if (!l.trim().isEmpty()) titles.add(l.trim());
            }
        }
        String name = stationName(number);
        if (titles.isEmpty()) titles.add(name);
        List<String> head = new ArrayList<>(Arrays.asList("content-type: audio/mpeg", "icy-name: " + name,
                "icy-genre: " + genre, "icy-br: " + kbps));
        if (meta) head.add("icy-metaint: " + METAINT);
        writeHead(out, "200 OK", head.toArray(new String[0]));

        long bytesPerSecond = kbps * 1000L / 8, burst = 3 * bytesPerSecond, sent = 0;
        long start = System.currentTimeMillis();
        int pos = 0, untilMeta = METAINT, block = 0;
        while (true) {
            int len = Math.min(1024, audio.length - pos);
            if (meta) len = Math.min(len, untilMeta);
            out.write(audio, pos, len);
            pos = (pos + len) % audio.length;
            sent += len;
            if (meta && (untilMeta -= len) == 0) {
                out.write(metadataBlock(titles.get(block++ % titles.size())));
                untilMeta = METAINT;
            }
            long ahead = sent - burst - (System.currentTimeMillis() - start) * bytesPerSecond / 1000;
            if (ahead > 0) {
                out.flush();
                Thread.sleep(ahead * 1000 / bytesPerSecond + 1);
            }
        }
    }

    /** One ICY metadata block: a length byte N, then N*16 bytes holding {@code StreamTitle='...';} zero-padded. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int n = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + n * 16];
        block[0] = (byte) n;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, n * 16));
        return block;
    }

    /** Bitrate in kbit/s of the first MPEG-1/2/2.5 layer III frame header (after an ID3v2 tag, if any); -1 if none. */
    static int bitrateKbps(byte[] a) {
        int i = 0;
        if (a.length >= 10 && a[0] == 'I' && a[1] == 'D' && a[2] == '3') {
            i = 10 + ((a[6] & 0x7f) << 21 | (a[7] & 0x7f) << 14 | (a[8] & 0x7f) << 7 | (a[9] & 0x7f));
            if ((a[5] & 0x10) != 0) i += 10;
        }
        for (; i + 3 < a.length; i++) {
            if ((a[i] & 0xff) != 0xff || (a[i + 1] & 0xe0) != 0xe0) continue;
            int version = (a[i + 1] >> 3) & 3, layer = (a[i + 1] >> 1) & 3;
            int index = (a[i + 2] >> 4) & 0xf, rate = (a[i + 2] >> 2) & 3;
            if (version == 1 || layer != 1 || index == 0 || index == 15 || rate == 3) continue;
            return (version == 3 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[index];
        }
        return -1;
    }

    private String stationName(int number) throws IOException {
        File list = new File(dataDir, "radios.json");
        if (list.isFile()) {
            Matcher m = OBJECT.matcher(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                Matcher num = NUMBER.matcher(m.group()), name = NAME.matcher(m.group());
                if (num.find() && Integer.parseInt(num.group(1)) == number && name.find()) {
                    return name.group(1).replaceAll("\\\\(.)", "$1");
                }
            }
        }
        return "Station " + number;
    }

    private static void writeHead(OutputStream out, String status, String... lines) throws IOException {
        StringBuilder b = new StringBuilder("HTTP/1.0 ").append(status).append("\r\n");
        for (String l : lines) b.append(l).append("\r\n");
        b.append("connection: close\r\n\r\n");
        out.write(b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r' && b.size() < 8192) b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
