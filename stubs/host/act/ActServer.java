/*
 * Stand-in for the ACT! Essentials REST API (mycloud.act.com/act/api), which cannot be reached
 * from here. It answers, on 127.0.0.1 and a free port, the requests entity/ConfigureCRM makes:
 * userinfos, contacts (list with $filter=contains, by id, create) and interactions / interactionSeries
 * (create, get, update). Contacts and interactions are kept in memory; every request must carry
 * Basic "apiKey:developerKey" with one of the API keys the server was started with (401 otherwise).
 * Used by the tests and the start command only; the app reaches it through the account's CRM url.
 */
package act;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActServer {
    private static final Pattern CONTAINS = Pattern.compile("\\(contains\\((\\w+),'((?:[^']|'')*)'\\)\\)");

    private final HttpServer server;
    private final Set<String> apiKeys;
    public final Map<String, JSONObject> contacts = new LinkedHashMap<>();
    public final Map<String, JSONObject> interactions = new LinkedHashMap<>();

    public ActServer(String... apiKeys) throws IOException {
        this.apiKeys = new HashSet<>(Arrays.asList(apiKeys));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/act/api/", this::handle);
        server.start();
    }

    /** The base url to store as the account's CRM url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/act/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject addContact(String firstName, String lastName, String businessPhone) throws JSONException {
        JSONObject c = new JSONObject();
        c.put("firstName", firstName);
        c.put("lastName", lastName);
        c.put("businessPhone", businessPhone);
        return store(contacts, c);
    }

    private static JSONObject store(Map<String, JSONObject> map, JSONObject obj) throws JSONException {
        String id = UUID.randomUUID().toString();
        obj.put("id", id);
        map.put(id, obj);
        return obj;
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return false;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && apiKeys.contains(pair.substring(0, colon));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex)) {
                reply(ex, 401, new JSONObject().put("message", "Authorization has been denied for this request."));
                return;
            }
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().substring("/act/api/".length()).split("/");
            String resource = path[0];
            String id = path.length > 1 ? path[1] : null;
            if (resource.equals("userinfos") && method.equals("GET")) {
                reply(ex, 200, new JSONObject().put("userName", "act-user"));
            } else if (resource.equals("contacts") && method.equals("GET") && id == null) {
                reply(ex, 200, filter(ex.getRequestURI().getRawQuery()));
            } else if ((resource.equals("contacts") || resource.equals("interactions")) && method.equals("GET")) {
                JSONObject obj = (resource.equals("contacts") ? contacts : interactions).get(id);
                reply(ex, obj == null ? 404 : 200, obj == null ? new JSONObject().put("message", "Not found") : obj);
            } else if (method.equals("POST") && id == null
                    && (resource.equals("contacts") || resource.equals("interactions") || resource.equals("interactionSeries"))) {
                JSONObject obj = store(resource.equals("contacts") ? contacts : interactions, new JSONObject(body(ex)));
                reply(ex, 201, obj);
            } else if (resource.equals("interactions") && method.equals("PUT") && id != null) {
                JSONObject obj = interactions.get(id);
                if (obj == null) {
                    reply(ex, 404, new JSONObject().put("message", "Not found"));
                    return;
                }
                JSONObject update = new JSONObject(body(ex));
                for (Iterator<String> it = update.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("id"))
                        obj.put(key, update.get(key));
                }
                reply(ex, 200, obj);
            } else {
                reply(ex, 400, new JSONObject().put("message", "Unsupported request"));
            }
        } catch (Exception e) {
            reply(ex, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private JSONArray filter(String rawQuery) throws IOException, JSONException {
        JSONArray result = new JSONArray();
        String field = null;
        String text = null;
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals("$filter")) {
                    Matcher m = CONTAINS.matcher(URLDecoder.decode(kv[1], "UTF-8"));
                    if (!m.matches())
                        throw new IOException("bad $filter");
                    field = m.group(1);
                    text = m.group(2).replace("''", "'").toLowerCase();
                }
            }
        }
        for (JSONObject c : contacts.values()) {
            if (field == null || c.optString(field).toLowerCase().contains(text))
                result.put(c);
        }
        return result;
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
