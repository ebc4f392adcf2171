// Plain stand-in for the firmware server, which these machines lack: an HTTP server on 127.0.0.1.
package telvetor.mobicar2.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import telvetor.mobicar2.library.h.ApiModule;

/*
 * STAND-IN for the firmware server (a service these machines can't reach). A plain HTTP server on 127.0.0.1, written
 * from the app's own code: library/h/ApiService (GET /confmobicar/firmw/full_dump?sk=..., then the download of each
 * image's "file" URL), the JSON shape of library/models/firmware (Firmware with its core_fw list; dates as Gson reads
 * them in ApiModule) and the sk token as fragments/DeviceUpdateFragment makes it: md5 (lower-case hex) of
 * "dd-MM-yyyy:YOUR_API_SECRET" for the phone's date (today, or the day before or after, for time zones).
 *
 * It lists the images in folder/<system type>/<file> (system type as DeviceUpdateFragment.filterFirmware matches it:
 * "mobicar2" for connections 0, 2 and 3, "mobicarb" for 4), reading each image's header with the app's FwFileHdr
 * (build, version) and its description text, and serves their bytes under /files/<system type>/<file>.
 *
 * How a test uses it (before the update screen asks for its ApiService):
 *   File folder = temporaryFolder.newFolder();
 *   FirmwareImage.write(folder, "mobicar2", "fw-800.bin", FirmwareImage.sample(3, 800, "Faster start", 1000));
 *   FirmwareServerStandIn server = FirmwareServerStandIn.start(folder);
 *   server.useForApp();          // ApiModule.BASE_URL_PROPERTY -> http://127.0.0.1:<port>/
 *   ... open the update screen, check for updates, download; server.requests() lists what was asked ...
 *   server.close();
 */
public final class FirmwareServerStandIn implements Closeable {
    /** The secret that DeviceUpdateFragment puts into the token. */
    public static final String SECRET = "YOUR_API_SECRET";

    private final File folder;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private FirmwareServerStandIn(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/confmobicar/firmw/full_dump", this::list);
        server.createContext("/files/", this::download);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "firmware-server-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts a server on a free loopback port that serves the images under folder. */
    public static FirmwareServerStandIn start(File folder) throws IOException {
        return new FirmwareServerStandIn(folder);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the app's ApiModule at this server (its base URL setting). */
    public void useForApp() {
        System.setProperty(ApiModule.BASE_URL_PROPERTY, baseUrl());
    }

    /** The request lines received so far ("GET /confmobicar/firmw/full_dump?sk=..."). */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() {
        if (baseUrl().equals(System.getProperty(ApiModule.BASE_URL_PROPERTY))) {
            System.clearProperty(ApiModule.BASE_URL_PROPERTY);
        }
        server.stop(0);
    }

    /** The token the app sends on that day. */
    public static String token(Date day) {
        String text = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(day) + ":" + SECRET;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean validToken(String sk) {
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        return sk != null && (sk.equals(token(new Date(now))) || sk.equals(token(new Date(now - day)))
                || sk.equals(token(new Date(now + day))));
    }

    private void list(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!validToken(query(exchange, "sk"))) {
            send(exchange, 403, "application/json", "{\"detail\":\"invalid sk\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        JsonArray coreFw = new JsonArray();
        long lastChange = 0;
        File[] systems = folder.listFiles(File::isDirectory);
        int pk = 0;
        if (systems != null) {
            for (File system : systems) {
                File[] files = system.listFiles(File::isFile);
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    byte[] image = Files.readAllBytes(file.toPath());
                    if (image.length < FirmwareImage.HEADER_LENGTH) {
                        continue;
                    }
                    String date = dates.format(new Date(file.lastModified()));
                    lastChange = Math.max(lastChange, file.lastModified());
                    JsonArray systemType = new JsonArray();
                    systemType.add(system.getName());
                    JsonObject fw = new JsonObject();
                    fw.addProperty("pk", ++pk);
                    fw.addProperty("title", file.getName());
                    fw.addProperty("build", FirmwareImage.build(image));
                    fw.addProperty("firmw_create_date", date);
                    fw.addProperty("mdate", date);
                    fw.addProperty("cdate", date);
                    fw.addProperty("file", baseUrl() + "files/" + system.getName() + "/" + file.getName());
                    fw.addProperty("kind", 0);
                    fw.add("system_type", systemType);
                    fw.addProperty("desc", FirmwareImage.description(image));
                    fw.addProperty("firmw_desc", FirmwareImage.description(image));
                    fw.addProperty("version", FirmwareImage.version(image));
                    fw.addProperty("state", true);
                    coreFw.add(fw);
                }
            }
        }
        JsonObject body = new JsonObject();
        for (String empty : new String[]{"device", "coretype", "core", "documents", "vehicle", "can", "docset"}) {
            body.add(empty, new JsonArray());
        }
        body.add("core_fw", coreFw);
        body.addProperty("last_change_time", dates.format(new Date(lastChange)));
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        File file = new File(folder, path).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
