// Stand-in for the radio stations' streaming server (a SHOUTcast v1 style server), for stations radio234029 ... radio234045:
// /radio2340NN/live.pls (PLS playlist naming the live stream), /radio2340NN/live (endless generated WAV audio),
// /radio2340NN/7.html (SHOUTcast stats from the open stream connections), /radio2340NN/show1.wav (a recorded show).
// Run: java stubs/station/StationServer.java [port]   (default 8234, the app's R.string.station_server)
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {

    // radio234029 ... radio234045, as R.string.RadioNNNNNN_activity_title
    static final String[] NAMES = { "Harbour FM", "Northern Lights Radio", "Cedar Valley Radio", "Riverside Jazz",
            "Coastline 96.4", "Mountain Folk Radio", "City Talk 1170", "Classic Gold 88", "Night Owl Radio",
            "Sunrise Country", "Lakeside Community Radio", "Blue Note Lounge", "Campus Radio 101", "Heritage Classical",
            "Metro Beats", "Island Reggae Radio", "Old Town Radio" };
    static final String[] NOTES = { "A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#" };
    static final Pattern PATH = Pattern.compile("/radio2340(\\d\\d)/(live\\.pls|live|7\\.html|show1\\.wav)");
    static final int SAMPLE_RATE = 8000; // 16-bit mono PCM
    static final int BITRATE = SAMPLE_RATE * 16 / 1000; // kbit/s
    static final int MAX_LISTENERS = 32;
    static final long SONG_MILLIS = 30000;

    private final int port;
    private final long startTime = System.currentTimeMillis();
    private final List<List<String>> listeners = new ArrayList<>(); // per station: addresses of the open stream connections
    private final int[] peak = new int[NAMES.length];
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public StationServer(int port) {
        this.port = port;
        for (int i = 0; i < NAMES.length; i++)
            listeners.add(new ArrayList<String>());
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        int station = m.matches() ? Integer.parseInt(m.group(1)) - 29 : -1;
        if (station < 0 || station >= NAMES.length) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
        } else if (m.group(2).equals("live.pls")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null)
                host = "127.0.0.1:" + getPort();
            String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/radio2340" + (station + 29) + "/live\nTitle1="
                    + NAMES[station] + " Live\nLength1=-1\nVersion=2\n";
            send(exchange, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
        } else if (m.group(2).equals("7.html")) {
            String stats;
            synchronized (this) {
                List<String> open = listeners.get(station);
                // The song title here is generated from the clock and the station index, not taken
                // from the metadata sent by a source encoder as on a SHOUTcast server.
                stats = open.size() + "," + (running ? 1 : 0) + "," + peak[station] + "," + MAX_LISTENERS + ","
                        + new HashSet<String>(open).size() + "," + BITRATE + "," + songTitle(station, System.currentTimeMillis());
            }
            send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (m.group(2).equals("live")) {
            stream(exchange, station);
        } else {
            // the recorded show: five one-second tones, the station's first five songs
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            wav.write(wavHeader(5 * SAMPLE_RATE * 2));
            double[] phase = { 0 };
            for (int song = 0; song < 5; song++)
                wav.write(tone(frequency(station, song), SAMPLE_RATE, phase));
            send(exchange, 200, "audio/wav", wav.toByteArray());
        }
    }

    private void stream(HttpExchange exchange, int station) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        List<String> open = listeners.get(station);
        synchronized (this) {
            if (open.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            open.add(address);
            peak[station] = Math.max(peak[station], open.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", NAMES[station]);
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader(-1));
            double[] phase = { 0 };
            while (running) {
                // Audio is generated here, a quarter second per write, rather than relayed from a
                // connected source encoder as on a SHOUTcast server.
                out.write(tone(frequency(station, song(System.currentTimeMillis())), SAMPLE_RATE / 4, phase));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                open.remove(address);
            }
            exchange.close();
        }
    }

    private int song(long millis) {
        return (int) ((millis - startTime) / SONG_MILLIS);
    }

    private static int note(int station, int song) {
        return (station * 5 + song * 7) % 24; // semitones above A3
    }

    private static double frequency(int station, int song) {
        return 220 * Math.pow(2, note(station, song) / 12.0);
    }

    private String songTitle(int station, long millis) {
        int song = song(millis);
        int note = note(station, song);
        return "Tone " + NOTES[note % 12] + (3 + (note + 9) / 12) + " at " + Math.round(frequency(station, song)) + " Hz";
    }

    private static byte[] tone(double hz, int samples, double[] phase) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (Math.sin(phase[0]) * 8000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
            phase[0] = (phase[0] + 2 * Math.PI * hz / SAMPLE_RATE) % (2 * Math.PI);
        }
        return pcm;
    }

    private static byte[] wavHeader(int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes < 0 ? -1 : 36 + dataBytes);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        StationServer server = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8234);
        server.start();
        System.out.println("Station server on http://127.0.0.1:" + server.getPort() + "/radio234029/ ... /radio234045/ (Ctrl-C stops it)");
    }
}
