// Stand-in for the sync server, which can't be had here: a small working replacement that serves
// what synchronization.MobileSync asks of it (see the README), the tracking messages over UDP and
// S3 uploads of binaries, listening on this machine only. Start it with
// mvn -q compile exec:java -Dexec.mainClass=syncserver.SyncServer -Dexec.classpathScope=compile -Dexec.args="8080 10525 8081 target/syncserver"
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

public class SyncServer {

    private static final int BATCH = 50;

    /** What the server knows of one device. */
    static class Device {
        final List<JSONObject> queue = new ArrayList<>();
        final Map<String, JSONObject> uploaded = new LinkedHashMap<>();
        final List<String> tracking = new ArrayList<>();
        String token;
        int versionCode = -1;
        String deviceInfo;
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final File files;
    private final HttpServer http;
    private final DatagramSocket udp;
    private final ServerSocket s3;
    private int nextRowId = 1;
    private JSONObject latestVersion;

    public SyncServer(int httpPort, int udpPort, int s3Port, File dataFolder) throws IOException {
        files = dataFolder;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        Thread udpThread = new Thread(this::receiveTracking, "SyncServer-UDP");
        udpThread.setDaemon(true);
        udpThread.start();
        s3 = new ServerSocket(s3Port, 50, loopback);
        Thread s3Thread = new Thread(this::receiveS3, "SyncServer-S3");
        s3Thread.setDaemon(true);
        s3Thread.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public int getS3Port() {
        return s3.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        udp.close();
        try {
            s3.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 10525;
        int s3Port = args.length > 2 ? Integer.parseInt(args[2]) : 8081;
        File data = new File(args.length > 3 ? args[3] : "target/syncserver");
        SyncServer server = new SyncServer(httpPort, udpPort, s3Port, data);
        System.out.println("Sync server on http://127.0.0.1:" + server.getHttpPort() + "/, udp 127.0.0.1:"
                + server.getUdpPort() + ", S3 http://127.0.0.1:" + server.getS3Port() + ", files in " + data.getAbsolutePath());
        Thread.currentThread().join();
    }

    private synchronized Device device(String id) {
        Device device = devices.get(id);
        if (device == null) {
            device = new Device();
            devices.put(id, device);
        }
        return device;
    }

    //---------------------------------------------------------------------------------------HTTP
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = read(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            if (method.equals("GET")) {
                if (path.equals("maps/api/geocode/json"))
                    answer(exchange, 200, "application/json", geocode(query(exchange.getRequestURI().getRawQuery()).get("latlng")).getBytes(StandardCharsets.UTF_8));
                else if (path.equals("Device"))
                    answer(exchange, 200, "application/json", describe(query(exchange.getRequestURI().getRawQuery()).get("DeviceID")).getBytes(StandardCharsets.UTF_8));
                else
                    serveFile(exchange, path);
            } else if (method.equals("PUT")) {
                storeFile(path, body);
                answer(exchange, 200, "text/plain", new byte[0]);
            } else if (path.equals("uploadFile")) {
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                storeFile("files/" + q.get("RemoteFolder") + q.get("FileName"), body);
                reply(exchange, 1, "", null);
            } else {
                operation(exchange, path, query(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (Exception ex) {
            reply(exchange, 1002, String.valueOf(ex), null);
        }
    }

    private void operation(HttpExchange exchange, String name, Map<String, String> p) throws Exception {
        Device device = device(p.get("DeviceID"));
        Object data = null;
        synchronized (this) {
            switch (name) {
                case "GetAppInfo": {
                    JSONObject info = new JSONObject();
                    info.put("ServerDate", System.currentTimeMillis() / 1000);
                    info.put("VersionCode", latestVersion == null ? JSONObject.NULL : latestVersion.get("VersionCode"));
                    info.put("VersionName", latestVersion == null ? JSONObject.NULL : latestVersion.get("VersionName"));
                    info.put("VersionInstaller", latestVersion == null ? JSONObject.NULL : latestVersion.get("VersionInstaller"));
                    data = new JSONArray().put(info);
                    break;
                }
                case "GetNewData": {
                    JSONArray rows = new JSONArray();
                    for (int i = 0; i < device.queue.size() && i < BATCH; i++) {
                        JSONObject row = new JSONObject(device.queue.get(i).toString());
                        row.put("remaining", device.queue.size());
                        row.put("sequence", i + 1);
                        rows.put(row);
                    }
                    data = rows;
                    break;
                }
                case "SendTxACKs": {
                    JSONArray acks = new JSONArray(p.get("ACKs"));
                    for (int i = 0; i < acks.length(); i++) {
                        if (acks.getJSONObject(i).getInt("Type") != 2) continue;
                        int id = acks.getJSONObject(i).getInt("ID");
                        device.queue.removeIf(row -> row.optInt("id") == id);
                    }
                    break;
                }
                case "UploadData":
                case "UploadData_SOAP":
                    keepUploadedRow(device, p.get("XML"));
                    break;
                case "RegisterToPushNotification":
                    device.token = p.get("Token");
                    break;
                case "UpdateVersion":
                    device.versionCode = Integer.parseInt(p.get("VersionCode"));
                    device.deviceInfo = p.get("DeviceInfo");
                    break;
                case "ProcessRawDataRequest":
                    break;
                case "GetModuleInfo":
                    if (!"DTC_MobileReport".equals(p.get("Module"))) {
                        reply(exchange, 1004, "Unknown module " + p.get("Module"), null);
                        return;
                    }
                    data = dtcReport(device, p.get("FromDate"), p.get("ToDate"));
                    break;
                case "Queue": {
                    JSONObject row = new JSONObject();
                    row.put("id", nextRowId++);
                    row.put("entityname", p.get("EntityName"));
                    row.put("isdeleted", Boolean.parseBoolean(p.get("IsDeleted")));
                    row.put("xmlrow", p.get("XmlRow"));
                    device.queue.add(row);
                    data = row.getInt("id");
                    break;
                }
                case "PublishVersion":
                    latestVersion = new JSONObject();
                    latestVersion.put("VersionCode", Integer.parseInt(p.get("VersionCode")));
                    latestVersion.put("VersionName", p.get("VersionName"));
                    latestVersion.put("VersionInstaller", p.get("VersionInstaller"));
                    break;
                default:
                    reply(exchange, 1004, "Unknown operation " + name, null);
                    return;
            }
        }
        reply(exchange, 1, "", data);
    }

    // <Upload><Table Key="v"><Column>v</Column></Table></Upload>: kept under the table and its keys
    private void keepUploadedRow(Device device, String xml) throws Exception {
        Element table = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getFirstChild();
        JSONObject keys = new JSONObject();
        NamedNodeMap attributes = table.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            keys.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        JSONObject columns = new JSONObject();
        for (Node child = table.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE)
                columns.put(child.getNodeName(), child.getTextContent());
        JSONObject row = new JSONObject();
        row.put("Table", table.getTagName());
        row.put("Keys", keys);
        row.put("Columns", columns);
        synchronized (this) {
            device.uploaded.put(table.getTagName() + keys, row);
        }
    }

    // The DTCHistory rows the device uploaded, UpdatedOn within the days given (yyyyMMdd, UTC)
    private JSONArray dtcReport(Device device, String from, String to) throws Exception {
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        stored.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray report = new JSONArray();
        for (JSONObject row : device.uploaded.values()) {
            if (!row.getString("Table").equals("DTCHistory")) continue;
            JSONObject c = row.getJSONObject("Columns");
            String day = c.optString("UpdatedOn").replace("-", "");
            if (day.length() < 8 || day.substring(0, 8).compareTo(from) < 0 || day.substring(0, 8).compareTo(to) > 0)
                continue;
            int protocol = c.optInt("Protocol");
            JSONObject dtc = new JSONObject();
            dtc.put("ProtocolID", protocol);
            dtc.put("SPN", c.optInt("SPN"));
            dtc.put("FMI", c.optInt("FMI"));
            dtc.put("Occurrences", c.optInt("Occurrences"));
            dtc.put("MID", c.optInt("MID"));
            dtc.put("PID", c.optInt("PID"));
            dtc.put("PIDData", c.optString("PIDData"));
            dtc.put("DTCCode", c.optString("DTCCode"));
            // No description database here: "null" is the reader's mark of none
            dtc.put("Description", protocol == 3 ? "null" : "");
            dtc.put("UpdatedOn", "/Date(" + stored.parse(c.getString("UpdatedOn")).getTime() + ")/");
            report.put(dtc);
        }
        return report;
    }

    //---------------------------------------------------------------------------------------Geocoding
    // The places it knows: latitude, longitude, street number, route, city, state, country, postal code
    private static final String[][] PLACES = {
            {"19.4326", "-99.1332", "1", "Plaza de la Constitucion", "Ciudad de Mexico", "CDMX", "MX", "06000"},
            {"25.6866", "-100.3161", "300", "Avenida Constitucion", "Monterrey", "Nuevo Leon", "MX", "64000"},
            {"32.7157", "-117.1611", "1200", "Third Avenue", "San Diego", "California", "US", "92101"},
    };

    // Google's reverse geocoding answer for the nearest known place within 1 km of latlng
    static String geocode(String latlng) throws Exception {
        // A missing or malformed latlng throws here, and the caller answers with its Result 1002
        // envelope, unlike Google, which answers status INVALID_REQUEST. Only latlng is read, so
        // the API key Google requires is never checked.
        String[] point = latlng.split(",");
        double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
        JSONObject answer = new JSONObject();
        JSONArray results = new JSONArray();
        String[] nearest = null;
        // Points farther than 1000 meters from all three places get ZERO_RESULTS here. Google's
        // reverse geocoding, by contrast, answers for points anywhere it has address data.
        double best = 1000;
        for (String[] place : PLACES) {
            double dLat = Math.toRadians(Double.parseDouble(place[0]) - lat), dLon = Math.toRadians(Double.parseDouble(place[1]) - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(Double.parseDouble(place[0]))) * Math.pow(Math.sin(dLon / 2), 2);
            double meters = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            if (meters <= best) {
                best = meters;
                nearest = place;
            }
        }
        if (nearest != null) {
            String[] types = {"street_number", "route", "locality", "administrative_area_level_1", "country", "postal_code"};
            JSONArray components = new JSONArray();
            for (int i = 0; i < types.length; i++)
                components.put(new JSONObject().put("long_name", nearest[i + 2]).put("short_name", nearest[i + 2]).put("types", new JSONArray().put(types[i])));
            // This gives at most one result, which carries only address_components. Google's
            // results also carry formatted_address, geometry, place_id and types, and there are
            // often several of them.
            results.put(new JSONObject().put("address_components", components));
        }
        answer.put("status", nearest == null ? "ZERO_RESULTS" : "OK");
        answer.put("results", results);
        return answer.toString();
    }

    private synchronized String describe(String deviceId) throws Exception {
        Device device = device(deviceId);
        JSONObject json = new JSONObject();
        json.put("Token", device.token == null ? JSONObject.NULL : device.token);
        json.put("VersionCode", device.versionCode);
        json.put("DeviceInfo", device.deviceInfo == null ? JSONObject.NULL : device.deviceInfo);
        json.put("Queued", device.queue.size());
        json.put("Uploaded", new JSONArray(device.uploaded.values()));
        json.put("Tracking", new JSONArray(device.tracking));
        return json.toString();
    }

    private void reply(HttpExchange exchange, int result, String message, Object data) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("Result", result);
            json.put("ServerMessage", message);
            json.put("Data", data == null ? JSONObject.NULL : data);
        } catch (Exception ignored) {
        }
        answer(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(content);
            out.close();
        }
        exchange.close();
    }

    //---------------------------------------------------------------------------------------Files
    private void storeFile(String path, byte[] content) throws IOException {
        File file = new File(files, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(files, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath()))
            answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else
            answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    //---------------------------------------------------------------------------------------S3
    // PUT /<bucket>/<key> stores the file and answers its MD5 as the ETag, the header named in the
    // exact case S3 clients look it up by (so a plain socket, not HttpServer, which changes it)
    private void receiveS3() {
        while (!s3.isClosed()) {
            try (Socket socket = s3.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                String[] request = line(in).split(" ");
                Map<String, String> headers = new HashMap<>();
                // Headers are only collected. The Authorization signature is never checked, so
                // every request is accepted, unlike S3, which refuses a request with a missing or
                // wrong signature with 403.
                for (String header = line(in); !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect")))
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                for (int n = 0; n < body.length; ) n += Math.max(0, in.read(body, n, body.length - n));
                String sha = headers.get("x-amz-content-sha256");
                // Each chunk's signature is skipped by decodeChunks and never checked, unlike S3,
                // which verifies every chunk signature of a streaming upload.
                if (sha != null && sha.startsWith("STREAMING")) body = decodeChunks(body);

                // Only PUT is served; GET, HEAD, DELETE and other methods get 405 here, whereas S3
                // returns, describes or deletes the stored object.
                String status = "405 Method Not Allowed", etag = "";
                if (request[0].equals("PUT")) {
                    // The bucket is only the first folder of the stored path, so no bucket has to
                    // exist beforehand, unlike S3, which answers NoSuchBucket with 404.
                    storeFile(URLDecoder.decode(request[1].split("\\?")[0].substring(1), "UTF-8"), body);
                    status = "200 OK";
                    etag = "ETag: \"" + md5(body) + "\"\r\n";
                }
                out.write(("HTTP/1.1 " + status + "\r\n" + etag + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception ignored) {
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    // aws-chunked encoding: <hex size>;chunk-signature=...\r\n<data>\r\n, ending with a chunk of 0
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r') lineEnd++;
            int size = Integer.parseInt(new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII).split(";")[0], 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    //---------------------------------------------------------------------------------------UDP
    // Each tracking message is kept for its device (field 1) and answered ACK,<message id (field 15)>
    private void receiveTracking() {
        byte[] buffer = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String[] fields = message.split(",");
                synchronized (this) {
                    device(fields.length > 1 ? fields[1] : "").tracking.add(message);
                }
                byte[] ack = ("ACK," + (fields.length > 15 ? fields[15] : "")).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }

    //---------------------------------------------------------------------------------------Helpers
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
