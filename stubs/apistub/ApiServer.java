/*
 * Stand-in for the company's API server, which can't be had here: a small working server on
 * localhost that answers the app's requests from the data in stubs/data.json, kept in memory.
 * It checks passwords and cookies, serves the prep lists, stores bills, receipts and messages,
 * and prints a line for each record it stores. Started alone by `mvn -q test-compile exec:java`,
 * or by the tests.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

    /** Everything the server holds: the data file's contents and what has been stored since. */
    public final JSONObject data;
    /** Registered devices: cookie to user. */
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public ApiServer(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves on the port of the app's base URL setting. */
    public static void main(String[] args) throws Exception {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")),
                StandardCharsets.UTF_8);
        Matcher baseUrl = Pattern.compile("name=\"api_base_url\">([^<]+)<").matcher(strings);
        baseUrl.find();
        int port = URI.create(baseUrl.group(1)).getPort();
        new ApiServer(Paths.get("stubs/data.json")).start(port);
        System.out.println("API server stand-in listening on localhost:" + port);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(path, new JSONObject(body));
        } catch (JSONException e) {
            reply = error("bad_request", "The request is not valid JSON");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject().put("success", 1);
        JSONObject user;
        if (path.isEmpty() && request.optString("api_access").equals("register.android")) {
            user = find(data.getJSONArray("users"), "username", request.optString("username"));
            if (user == null || !user.getString("password").equals(request.optString("password"))) {
                return error("invalid_login", "Invalid username or password");
            }
            String cookie = new BigInteger(130, random).toString(32);
            devices.put(cookie, user);
            reply.put("user", new JSONObject().put("cookie", cookie));
        } else {
            user = devices.get(request.optString("cookie"));
            if (user == null) {
                return error("invalid_cookie", "This device is not registered");
            }
        }
        reply.put("usermeta", new JSONObject().put("company_name", user.getString("company_name"))
                .put("vendor_me_qb", user.getInt("vendor_me_qb")));
        if (path.isEmpty()) {
            return reply;
        }

        JSONObject in = request.optJSONObject("data");
        if (in == null) {
            in = new JSONObject();
        }
        JSONObject main = new JSONObject();
        JSONObject accounts = data.getJSONObject("accounts");
        JSONArray threads = data.getJSONArray("threads");
        String username = user.getString("username");
        if (path.equals("bills/prep") || path.equals("receipts/prep")) {
            main.put("prep", 1).put("accounts", accounts).put("vendors", data.getJSONObject("vendors"));
        } else if (path.equals("bills/add") || path.equals("receipts/add")) {
            boolean receipt = path.startsWith("receipts");
            if (!data.getJSONObject("vendors").has(in.optString("vendor_id"))) {
                return error("unknown_vendor", "Unknown vendor");
            }
            if (!accounts.getJSONObject("expense").has(in.optString("account_id"))) {
                return error("unknown_account", "Unknown account");
            }
            if (receipt && !accounts.getJSONObject("credit_card").has(in.optString("cc_id"))) {
                return error("unknown_card", "Unknown credit card");
            }
            data.getJSONArray(receipt ? "receipts" : "bills").put(in);
            System.out.println(path + ": vendor " + in.optString("vendor_id") + ", account "
                    + in.optString("account_id") + (receipt ? ", card " + in.optString("cc_id") : "")
                    + ", amount " + in.optString("amount") + ", date "
                    + in.optString(receipt ? "purchase_date" : "pay_date") + attachmentText(in));
            main.put("qb_success", 1);
        } else if (path.equals("messages")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < threads.length(); i++) {
                JSONObject thread = threads.getJSONObject(i);
                if (thread.getString("username").equals(username)) {
                    list.put(new JSONObject().put("id", thread.get("id")).put("subject", thread.get("subject")));
                }
            }
            main.put("threads", list);
        } else if (path.startsWith("messages/thread/") || path.startsWith("messages/reply/")) {
            JSONObject thread = find(threads, "id", path.substring(path.lastIndexOf('/') + 1));
            if (thread == null || !thread.getString("username").equals(username)) {
                return error("unknown_thread", "No such thread");
            }
            if (path.startsWith("messages/thread/")) {
                main.put("subject", thread.get("subject")).put("thread", thread.get("thread"));
            } else if (in.optString("message").trim().isEmpty()) {
                return error("empty_message", "You must enter a message");
            } else {
                thread.getJSONArray("thread").put(message(in));
                System.out.println(path + ": thread " + thread.get("id") + attachmentText(in));
                main.put("msg_success", 1);
            }
        } else if (path.equals("messages/new")) {
            if (in.optString("subject").trim().isEmpty() || in.optString("message").trim().isEmpty()) {
                return error("empty_message", "You must enter a subject and a message");
            }
            int id = threads.length() + 1;
            threads.put(new JSONObject().put("id", id).put("username", username)
                    .put("subject", in.getString("subject"))
                    .put("thread", new JSONArray().put(message(in))));
            System.out.println(path + ": thread " + id + attachmentText(in));
            main.put("msg_success", 1);
        } else {
            return error("unknown_path", "Unknown request " + path);
        }
        return reply.put("main", main);
    }

    /** A message as a thread holds it, stamped with the time it is stored. */
    private JSONObject message(JSONObject in) throws JSONException {
        Object att = false;
        JSONObject attachment = in.optJSONObject("attachment");
        if (attachment != null) {
            int fileId = data.getInt("next_file_id");
            data.put("next_file_id", fileId + 1);
            att = new JSONObject().put(String.valueOf(fileId), attachment.getString("name"));
        }
        return new JSONObject().put("source", "user").put("message", in.getString("message"))
                .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("att", att);
    }

    private static String attachmentText(JSONObject in) {
        JSONObject attachment = in.optJSONObject("attachment");
        if (attachment == null) {
            return ", no attachment";
        }
        int size = Base64.getMimeDecoder().decode(attachment.optString("contents")).length;
        return ", attachment " + attachment.optString("name") + " (" + size + " bytes)";
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject error(String error, String message) {
        return new JSONObject(Map.of("success", 0, "error", error, "error_msg", message));
    }
}
