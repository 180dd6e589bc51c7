package perfserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the Radar performance server (https://perf-api.example), which cannot be had here:
 * a small HTTP server on loopback (plain JDK, com.sun.net.httpserver) serving the three calls
 * RadarAPI makes. The SDK reaches it when the system property radar.api.base holds its address.
 * <ul>
 * <li>POST /performance/getClientConfig (form): answers {"code":10000,"data":{...}} with the switch
 * config in the data folder's client-config.json, read on every request (on start it is copied
 * there from the client-config.json beside this class unless the folder has one). Each request's
 * fields are kept as config-requests/N.json. Without appId: code 10001.</li>
 * <li>POST /uploadPerformance (multipart appId, signKey, platform, file): the file is stored in
 * uploads/N/ and unpacked there (gzip, then zip), so uploads/N/log.json holds the uploaded logs;
 * the other fields go to uploads/N/fields.json. Without the file: code 10001; a file that does not
 * unpack: code 10002.</li>
 * <li>POST /performance/performanceEnterBusinessNotice (form field requestDataSecret): the report's
 * JSON is kept as page-reports/N.json. Without it: code 10001.</li>
 * </ul>
 * Command (after mvn -q compile): java -cp target/classes perfserver.PerfServer [port] [data folder]
 */
public class PerfServer {
    public static final int CODE_OK = 10000;
    public static final int CODE_MISSING = 10001;
    public static final int CODE_BAD_FILE = 10002;
    public static final int CODE_NO_CONFIG = 10003;

    private static final String CONFIG_FILE = "client-config.json";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final File dataDir;
    private final List<File> configRequests = new ArrayList<>();
    private final List<File> uploads = new ArrayList<>();
    private final List<File> pageReports = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dataDir = new File(args.length > 1 ? args[1] : "perf-data");
        PerfServer server = start(port, dataDir);
        System.out.println("Radar performance server stand-in on " + server.getBaseUrl()
                + ", data folder " + dataDir.getAbsolutePath()
                + "\nPoint the SDK at it with -Dradar.api.base=" + server.getBaseUrl());
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one (see getBaseUrl).
     */
    public static PerfServer start(int port, File dataDir) throws IOException {
        return new PerfServer(port, dataDir);
    }

    private PerfServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        File config = new File(dataDir, CONFIG_FILE);
        if (!config.isFile()) {
            InputStream in = PerfServer.class.getResourceAsStream(CONFIG_FILE);
            if (in == null) {
                throw new FileNotFoundException(CONFIG_FILE + " is not on the class path");
            }
            write(config, readAll(in));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        route("/performance/getClientConfig", new Endpoint() {
            @Override
            public String answer(String contentType, byte[] body) throws IOException {
                return getClientConfig(parseForm(body));
            }
        });
        route("/uploadPerformance", new Endpoint() {
            @Override
            public String answer(String contentType, byte[] body) throws IOException {
                return uploadPerformance(contentType, body);
            }
        });
        route("/performance/performanceEnterBusinessNotice", new Endpoint() {
            @Override
            public String answer(String contentType, byte[] body) throws IOException {
                return reportPages(parseForm(body));
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The fields of each config request, as config-requests/N.json, in the order received.
     */
    public synchronized List<File> getConfigRequests() {
        return new ArrayList<>(configRequests);
    }

    /**
     * The folder of each accepted upload, holding the unpacked files (log.json) and fields.json.
     */
    public synchronized List<File> getUploads() {
        return new ArrayList<>(uploads);
    }

    /**
     * The JSON of each page report, as page-reports/N.json.
     */
    public synchronized List<File> getPageReports() {
        return new ArrayList<>(pageReports);
    }

    /**
     * Everything received so far, as text to print.
     */
    public synchronized String received() throws IOException {
        StringBuilder text = new StringBuilder();
        for (File file : configRequests) {
            text.append("config request: ").append(read(file)).append('\n');
        }
        for (File dir : uploads) {
            File log = new File(dir, "log.json");
            text.append("upload: ").append(read(new File(dir, "fields.json")))
                    .append("\n  log.json: ").append(log.isFile() ? read(log) : "(none)").append('\n');
        }
        for (File file : pageReports) {
            text.append("page report: ").append(read(file)).append('\n');
        }
        return text.toString();
    }

    private synchronized String getClientConfig(Map<String, String> form) throws IOException {
        configRequests.add(keep("config-requests", toJson(form)));
        if (isEmpty(form.get("appId"))) {
            return answer(CODE_MISSING, "appId is required");
        }
        File config = new File(dataDir, CONFIG_FILE);
        if (!config.isFile()) {
            return answer(CODE_NO_CONFIG, "no client config");
        }
        return "{\"code\":" + CODE_OK + ",\"msg\":\"ok\",\"data\":" + read(config).trim() + "}";
    }

    private synchronized String uploadPerformance(String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Part file = null;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (boundary.find()) {
            for (Part part : parseMultipart(body, boundary.group(1))) {
                if (part.fileName != null) {
                    file = part;
                } else {
                    fields.put(part.name, new String(part.data, UTF_8));
                }
            }
        }
        if (file == null || file.data.length == 0) {
            return answer(CODE_MISSING, "file is required");
        }
        File dir = next("uploads", "");
        dir.mkdirs();
        write(new File(dir, "fields.json"), toJson(fields).getBytes(UTF_8));
        File received = new File(dir, new File(file.fileName).getName());
        write(received, file.data);
        try {
            unpack(received, dir);
        } catch (IOException e) {
            return answer(CODE_BAD_FILE, "file does not unpack: " + e.getMessage());
        }
        uploads.add(dir);
        return answer(CODE_OK, "ok");
    }

    private synchronized String reportPages(Map<String, String> form) throws IOException {
        String report = form.get("requestDataSecret");
        if (isEmpty(report)) {
            return answer(CODE_MISSING, "requestDataSecret is required");
        }
        pageReports.add(keep("page-reports", report));
        return answer(CODE_OK, "ok");
    }

    /**
     * gzip to the zip beside it, then the zip's entries into dir.
     */
    private static void unpack(File gzip, File dir) throws IOException {
        String name = gzip.getName();
        File zip = new File(dir, name.endsWith(".gz") ? name.substring(0, name.length() - 3) : name + ".zip");
        InputStream in = new GZIPInputStream(new FileInputStream(gzip));
        try {
            write(zip, readAll(in));
        } finally {
            in.close();
        }
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        int count = 0;
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    write(out, readAll(zin));
                }
                count++;
            }
        } finally {
            zin.close();
        }
        if (count == 0) {
            throw new IOException("no zip entries");
        }
    }

    private void route(String path, final Endpoint endpoint) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;
                try {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        byte[] body = readAll(exchange.getRequestBody());
                        answer = endpoint.answer(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    } else {
                        status = 405;
                        answer = answer(status, "POST only");
                    }
                } catch (Throwable t) {
                    status = 500;
                    answer = answer(status, String.valueOf(t));
                }
                byte[] bytes = answer.getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    private interface Endpoint {
        String answer(String contentType, byte[] body) throws IOException;
    }

    private static class Part {
        String name;
        String fileName;
        byte[] data;
    }

    /**
     * Parts of a multipart/form-data body: "--boundary CRLF headers CRLF CRLF data CRLF" each, closed
     * by "--boundary--".
     */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(UTF_8);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(UTF_8);
        byte[] headersEnd = "\r\n\r\n".getBytes(UTF_8);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int dataStart = indexOf(body, headersEnd, headersStart);
            int dataEnd = dataStart < 0 ? -1 : indexOf(body, nextDelimiter, dataStart + headersEnd.length);
            if (dataEnd < 0) {
                break;
            }
            String headers = new String(body, headersStart, dataStart - headersStart, UTF_8);
            Part part = new Part();
            part.name = headerParam(headers, "name");
            part.fileName = headerParam(headers, "filename");
            part.data = Arrays.copyOfRange(body, dataStart + headersEnd.length, dataEnd);
            parts.add(part);
            start = dataEnd + 2;
        }
        return parts;
    }

    private static String headerParam(String headers, String key) {
        Matcher matcher = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = from; i <= data.length - target.length; i++) {
            int j = 0;
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /**
     * Writes text to the next free N.json in the folder kind.
     */
    private File keep(String kind, String text) throws IOException {
        File file = next(kind, ".json");
        write(file, text.getBytes(UTF_8));
        return file;
    }

    private File next(String kind, String suffix) {
        File dir = new File(dataDir, kind);
        dir.mkdirs();
        String[] names = dir.list();
        int n = names == null ? 1 : names.length + 1;
        while (new File(dir, n + suffix).exists()) {
            n++;
        }
        return new File(dir, n + suffix);
    }

    private static String answer(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + "}";
    }

    private static String toJson(Map<String, String> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String read(File file) throws IOException {
        return new String(readAll(new FileInputStream(file)), UTF_8);
    }

    /**
     * Reads to the end; closes the stream unless it is a zip entry (the zip stream goes on).
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        if (!(in instanceof ZipInputStream)) {
            in.close();
        }
        return bytes.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
