// Stand-in for the vehicle-tracking server (no registry serves one): users, devices and positions from stubs/server/data.json, REST + WebSocket on one loopback port.
package tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.*;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;

/**
 * Serves users, devices and positions that are read once from a JSON file and then kept only in
 * memory, so nothing a request changes is written back, unlike the real tracking server, which
 * keeps its own store.
 */
public class TrackingServer extends NanoWSD {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ArrayNode users, devices, positions;
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final List<JsonNode> commands = new ArrayList<JsonNode>();
    private final List<Socket> sockets = new ArrayList<Socket>();

    public TrackingServer(int port, File data) throws IOException {
        super("127.0.0.1", port);
        JsonNode root = MAPPER.readTree(data);
        users = (ArrayNode) root.get("users");
        devices = (ArrayNode) root.get("devices");
        positions = (ArrayNode) root.get("positions");
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        TrackingServer server = new TrackingServer(port, new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
        server.start(0, false); // 0, not SOCKET_READ_TIMEOUT: that drops idle WebSockets after 5 s
        System.out.println(server.url());
    }

    public synchronized List<JsonNode> commands() {
        return new ArrayList<JsonNode>(commands);
    }

    public synchronized JsonNode user(long id) {
        return find(users, "id", id);
    }

    @Override
    public Response serve(IHTTPSession s) {
        if (!isWebsocketRequested(s)) return super.serve(s);
        if (!"/api/socket".equals(s.getUri())) return text(Status.NOT_FOUND, "Não encontrado");
        return cookieUser(s) == null ? text(Status.UNAUTHORIZED, "Não autorizado") : super.serve(s);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession s) {
        return new Socket(s, cookieUser(s));
    }

    @Override
    protected synchronized Response serveHttp(IHTTPSession s) {
        try {
            return handle(s, s.getMethod() + " " + s.getUri());
        } catch (Exception e) {
            return text(Status.BAD_REQUEST, "Requisição inválida");
        }
    }

    private Response handle(IHTTPSession s, String route) throws Exception {
        if (route.equals("GET /")) return report(s.getParms());
        if (route.equals("POST /api/session")) {
            s.parseBody(new HashMap<String, String>());
            JsonNode u = login(s.getParms().get("email"), s.getParms().get("password"));
            if (u == null) return text(Status.UNAUTHORIZED, "Usuário ou senha inválidos");
            String id = UUID.randomUUID().toString();
            sessions.put(id, u.get("id").asLong());
            Response r = json(view(u));
            r.addHeader("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
            return r;
        }
        if (!s.getUri().startsWith("/api/")) return text(Status.NOT_FOUND, "Não encontrado");
        JsonNode user = authenticate(s);
        if (user == null) return text(Status.UNAUTHORIZED, "Não autorizado");
        if (route.equals("GET /api/devices")) {
            ArrayNode list = MAPPER.createArrayNode();
            for (JsonNode id : user.path("deviceIds")) {
                list.add(device(user, id.asLong()));
            }
            return json(list);
        }
        if (route.equals("GET /api/positions")) return json(latest(user));
        if (route.startsWith("PUT /api/users/")) {
            JsonNode body = body(s);
            if (Long.parseLong(s.getUri().substring(11)) != user.get("id").asLong()) {
                return text(Status.FORBIDDEN, "Acesso negado");
            }
            if (body.path("attributes").isObject()) ((ObjectNode) user).set("attributes", body.get("attributes"));
            return json(view(user));
        }
        if (route.equals("POST /api/commands/send")) {
            JsonNode body = body(s);
            JsonNode device = device(user, body.path("deviceId").asLong());
            if (device == null) return text(Status.BAD_REQUEST, "Dispositivo inválido");
            // The command is only kept in this list and logged, while the real server delivers it
            // to the device.
            commands.add(body);
            System.out.println("command " + body.path("type").asText() + " -> device " + device.get("id") + " (" + device.get("uniqueId").asText() + ")");
            return json(body);
        }
        if (route.equals("GET /api/reports/summary")) return summary(user, s.getParms());
        return text(Status.NOT_FOUND, "Não encontrado");
    }

    private Response summary(JsonNode user, Map<String, String> p) {
        Instant from, to;
        long deviceId;
        try {
            from = Instant.parse(p.get("from"));
            to = Instant.parse(p.get("to"));
            deviceId = Long.parseLong(p.get("deviceId"));
        } catch (RuntimeException e) {
            return text(Status.BAD_REQUEST, "Período inválido");
        }
        JsonNode device = device(user, deviceId);
        if (device == null) return text(Status.BAD_REQUEST, "Dispositivo inválido");
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode pos : positions) {
            Instant t = time(pos);
            if (pos.get("deviceId").asLong() == deviceId && !t.isBefore(from) && !t.isAfter(to)) list.add(pos);
        }
        Collections.sort(list, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                return time(a).compareTo(time(b));
            }
        });
        double distance = 0, max = 0, sum = 0;
        for (int i = 0; i < list.size(); i++) {
            double speed = list.get(i).path("speed").asDouble();
            max = Math.max(max, speed);
            sum += speed;
            if (i > 0) distance += haversine(list.get(i - 1), list.get(i));
        }
        return json(MAPPER.createArrayNode().add(MAPPER.createObjectNode()
                .put("deviceId", deviceId).put("deviceName", device.path("name").asText()).put("distance", distance)
                .put("averageSpeed", list.isEmpty() ? 0 : sum / list.size()).put("maxSpeed", max)));
    }

    private Response report(Map<String, String> p) {
        ObjectNode device = (ObjectNode) find(devices, "uniqueId", p.get("id"));
        if (device == null) return text(Status.NOT_FOUND, "Dispositivo desconhecido");
        String ts = p.get("timestamp");
        Instant time = ts == null ? Instant.now().truncatedTo(ChronoUnit.SECONDS)
                : ts.matches("\\d+") ? Instant.ofEpochSecond(Long.parseLong(ts)) : Instant.parse(ts);
        long id = 1;
        for (JsonNode pos : positions) {
            id = Math.max(id, pos.get("id").asLong() + 1);
        }
        long deviceId = device.get("id").asLong();
        ObjectNode pos = positions.addObject();
        pos.put("id", id);
        pos.put("deviceId", deviceId);
        pos.put("latitude", Double.parseDouble(p.get("lat")));
        pos.put("longitude", Double.parseDouble(p.get("lon")));
        pos.put("speed", p.get("speed") == null ? 0 : Double.parseDouble(p.get("speed")));
        pos.put("course", p.get("bearing") == null ? 0 : Double.parseDouble(p.get("bearing")));
        pos.put("fixTime", time.toString());
        pos.putNull("address");
        // A report marks the device online and nothing here ever sets it back to offline, whereas
        // the real server does so once reports stop.
        device.put("status", "online");
        for (Socket socket : new ArrayList<Socket>(sockets)) {
            if (sees(user(socket.userId), deviceId)) {
                push(socket, "devices", MAPPER.createArrayNode().add(device));
                push(socket, "positions", MAPPER.createArrayNode().add(pos));
            }
        }
        return text(Status.OK, "");
    }

    private synchronized Long cookieUser(IHTTPSession s) {
        return sessions.get(String.valueOf(s.getCookies().read("JSESSIONID")));
    }

    private JsonNode authenticate(IHTTPSession s) {
        Long id = cookieUser(s);
        if (id != null) return user(id);
        String auth = s.getHeaders().get("authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 ? login(pair[0], pair[1]) : null;
    }

    private JsonNode login(String email, String password) {
        for (JsonNode u : users) {
            if (u.path("email").asText().equals(email) && u.path("password").asText().equals(password)) return u;
        }
        return null;
    }

    private ArrayNode latest(JsonNode user) {
        ArrayNode list = MAPPER.createArrayNode();
        for (JsonNode id : user.path("deviceIds")) {
            JsonNode last = null;
            for (JsonNode pos : positions) {
                if (pos.get("deviceId").asLong() == id.asLong() && (last == null || time(pos).isAfter(time(last)))) {
                    last = pos;
                }
            }
            if (last != null) list.add(last);
        }
        return list;
    }

    private synchronized void opened(Socket socket) {
        sockets.add(socket);
        push(socket, "positions", latest(user(socket.userId)));
    }

    private synchronized void closed(Socket socket) {
        sockets.remove(socket);
    }

    private void push(Socket socket, String key, ArrayNode items) {
        try {
            socket.send(MAPPER.createObjectNode().set(key, items).toString());
        } catch (IOException e) {
            sockets.remove(socket);
        }
    }

    private static boolean sees(JsonNode user, long deviceId) {
        for (JsonNode id : user.path("deviceIds")) {
            if (id.asLong() == deviceId) return true;
        }
        return false;
    }

    private JsonNode device(JsonNode user, long id) {
        return sees(user, id) ? find(devices, "id", id) : null;
    }

    private static JsonNode find(ArrayNode list, String field, Object value) {
        for (JsonNode n : list) {
            if (n.path(field).asText().equals(String.valueOf(value))) return n;
        }
        return null;
    }

    private static JsonNode view(JsonNode user) {
        return ((ObjectNode) user.deepCopy()).without(Arrays.asList("password", "deviceIds"));
    }

    private static JsonNode body(IHTTPSession s) throws IOException {
        String length = s.getHeaders().get("content-length");
        byte[] bytes = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(s.getInputStream()).readFully(bytes);
        return bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
    }

    private static Instant time(JsonNode pos) {
        return Instant.parse(pos.get("fixTime").asText());
    }

    private static double haversine(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.get("latitude").asDouble());
        double lat2 = Math.toRadians(b.get("latitude").asDouble());
        double dLon = Math.toRadians(b.get("longitude").asDouble() - a.get("longitude").asDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static Response json(JsonNode node) {
        return newFixedLengthResponse(Status.OK, "application/json", node.toString());
    }

    private static Response text(Status status, String message) {
        return newFixedLengthResponse(status, "text/plain", message);
    }

    private class Socket extends WebSocket {
        private final long userId;

        Socket(IHTTPSession s, long userId) {
            super(s);
            this.userId = userId;
        }

        protected void onOpen() { opened(this); }
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) { closed(this); }
        protected void onMessage(WebSocketFrame frame) { }
        protected void onPong(WebSocketFrame frame) { }
        protected void onException(IOException e) { closed(this); }
    }
}
