/*
 * Stand-in for the athan download host (a Google Drive share that can't be reached here): a small
 * HTTP server on this machine's loopback. "/uc?export=download&id=…" answers the JSON index that
 * DownloadAthanDialog and AthanDownloadListView read, "/files/<name>" a short silent WAV. The
 * index's last entry links a file the server does not have, which answers 404.
 */
package localhost.athan;

import android.content.Context;

import com.selrelio.hijricalendar.misc.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class AthanServer {
    private static final String[] FILES = {"madinah_athan.mp3", "eid_takbeer.mp3"};
    private static HttpServer sServer;

    /** Starts the server once and points "athan_download_base_url" at it; returns its base URL. */
    public static synchronized String start(Context context) throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", AthanServer::handle);
            sServer.start();
        }
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
        Settings.getPrefs(context).edit()
                .putString("athan_download_base_url", base + "uc?export=download&id=").commit();
        return base;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/files/";
        byte[] body = null;
        if (path.equals("/uc")) {
            body = ("{\"Athan\":["
                    + entry("أذان المدينة", "Madinah athan", base + FILES[0]) + ","
                    + entry("تكبير العيد", "Eid takbeer", base + FILES[1]) + ","
                    + entry("أذان قديم", "Old athan", base + "old_athan.mp3") + "]}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/files/" + FILES[0]) || path.equals("/files/" + FILES[1])) {
            body = silentWav();
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static String entry(String arName, String enName, String link) {
        return "{\"arName\":\"" + arName + "\",\"enName\":\"" + enName + "\",\"fileName\":\""
                + link.substring(link.lastIndexOf('/') + 1) + "\",\"link\":\"" + link + "\"}";
    }

    /** A quarter second of 8 kHz 8-bit mono silence. */
    private static byte[] silentWav() {
        int samples = 2000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        return wav.array();
    }
}
