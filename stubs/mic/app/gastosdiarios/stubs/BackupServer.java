/*
 * Stand-in for the app's own backup server (dbAPI.php and requestMail.php, which server.ServerApi and
 * server.ServerStats call), for runs and tests without the internet. Not part of the app.
 * A local HTTP server on 127.0.0.1 with a free port, holding everything in memory:
 *   POST dbAPI.php?apicall=...  (JSON in, JSON out)
 *     search_user / create_user        {"email"}        -> {"success","id_user"}
 *     create_backup                    {"id_user"...}   -> {"success","id_backup"}
 *     save_all_tables                  {"id_backup","content":[{"table","records"}...]} -> {"success"}
 *     get_backups_from_user            {"email"}        -> {"success","content":[{"id_backup","date_creation","created_in"}]}
 *     get_all_tables                   {"id_backup"}    -> {"success","content":[every backup table, "records" maybe empty]}
 *     delete_backups                   {"content":[id_backup...]} -> {"success"}
 *     forgot_password                  {"email","password","subject","message"} -> {"success"}, the mail is kept
 *     insert_stat_ios, click_stat_ios, cancel_stat_ios -> {"success"}
 *   POST requestMail.php  (multipart: "email", "subject", ... and the "file" part) -> {"success"}, the mail is kept
 * A failure answers {"success":false,"message":...}. The "mailed" messages are read with getMails().
 * Point the app at it with the pref "server_url" (file "store_values") = getUrl().
 */
package mic.app.gastosdiarios.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackupServer extends LocalServer {

    private static final List<String> TABLES = Arrays.asList("backup_accounts", "backup_automatics",
            "backup_budgets", "backup_cardviews", "backup_categories", "backup_currencies", "backup_movements",
            "backup_preferences", "backup_extras");

    /** A message the server would have e-mailed; fileName and file are null for a password reminder. */
    public static class Mail {
        public final String email;
        public final String subject;
        public final String message;
        public final String fileName;
        public final byte[] file;

        Mail(String email, String subject, String message, String fileName, byte[] file) {
            this.email = email;
            this.subject = subject;
            this.message = message;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private static class Backup {
        final int idUser;
        final String date;
        final String createdIn;
        final Map<String, JSONArray> tables = new HashMap<>();

        Backup(int idUser, String date, String createdIn) {
            this.idUser = idUser;
            this.date = date;
            this.createdIn = createdIn;
        }
    }

    private final Map<String, Integer> users = new HashMap<>();
    private final Map<Integer, Backup> backups = new LinkedHashMap<>();
    private final List<Mail> mails = new ArrayList<>();
    private int lastId = 0;

    public synchronized List<Mail> getMails() {
        return new ArrayList<>(mails);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = readBody(exchange);
        int code = 200;
        String answer;
        try {
            if (path.equals("/dbAPI.php") && query != null && query.startsWith("apicall=")) {
                answer = call(query.substring("apicall=".length()), new JSONObject(new String(body, StandardCharsets.UTF_8))).toString();
            } else if (path.equals("/requestMail.php")) {
                answer = requestMail(exchange.getRequestHeaders().getFirst("Content-Type"), body).toString();
            } else {
                code = 404;
                answer = failure("Not found: " + path).toString();
            }
        } catch (JSONException e) {
            answer = "{\"success\":false,\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
        }
        send(exchange, code, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject call(String function, JSONObject params) throws JSONException {
        switch (function) {
            case "search_user": {
                Integer idUser = users.get(params.getString("email"));
                return idUser == null ? failure("User not found") : success().put("id_user", String.valueOf(idUser));
            }
            case "create_user": {
                String email = params.getString("email");
                if (!users.containsKey(email)) users.put(email, ++lastId);
                return success().put("id_user", String.valueOf(users.get(email)));
            }
            case "create_backup": {
                int idUser = params.getInt("id_user");
                if (!users.containsValue(idUser)) return failure("User not found");
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                backups.put(++lastId, new Backup(idUser, date, params.optString("created_in")));
                return success().put("id_backup", String.valueOf(lastId));
            }
            case "save_all_tables": {
                Backup backup = backups.get(params.getInt("id_backup"));
                if (backup == null) return failure(new JSONArray().put("Backup not found"));
                JSONArray content = params.getJSONArray("content");
                for (int i = 0; i < content.length(); i++) {
                    JSONObject table = content.getJSONObject(i);
                    if (table.has("table")) backup.tables.put(table.getString("table"), table.getJSONArray("records"));
                }
                return success();
            }
            case "get_backups_from_user": {
                Integer idUser = users.get(params.getString("email"));
                List<Integer> ids = new ArrayList<>(backups.keySet());
                JSONArray content = new JSONArray();
                for (int i = ids.size() - 1; i >= 0; i--) {
                    Backup backup = backups.get(ids.get(i));
                    if (idUser != null && backup.idUser == idUser) {
                        content.put(new JSONObject().put("id_backup", String.valueOf(ids.get(i)))
                                .put("date_creation", backup.date).put("created_in", backup.createdIn));
                    }
                }
                return success().put("content", content);
            }
            case "get_all_tables": {
                Backup backup = backups.get(params.getInt("id_backup"));
                if (backup == null) return failure("Backup not found");
                JSONArray content = new JSONArray();
                for (String table : TABLES) {
                    JSONArray records = backup.tables.get(table);
                    content.put(new JSONObject().put("table", table).put("records", records == null ? new JSONArray() : records));
                }
                return success().put("content", content);
            }
            case "delete_backups": {
                JSONArray content = params.getJSONArray("content");
                for (int i = 0; i < content.length(); i++) {
                    backups.remove(content.getInt(i));
                }
                return success();
            }
            case "forgot_password": {
                String email = params.getString("email");
                if (email.isEmpty()) return failure("No e-mail address");
                mails.add(new Mail(email, params.getString("subject"), params.getString("message"), null, null));
                return success();
            }
            case "insert_stat_ios":
            case "click_stat_ios":
            case "cancel_stat_ios":
                return success();
        }
        return failure("Invalid API call: " + function);
    }

    private JSONObject requestMail(String contentType, byte[] body) throws JSONException {
        if (contentType == null || !contentType.contains("boundary=")) return failure("Not a multipart request");
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2; // after "--boundary\r\n"
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // without the "\r\n" before the boundary
            String name = attribute(headers, "name");
            String partFile = attribute(headers, "filename");
            if (partFile != null) {
                fileName = partFile;
                file = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        String email = fields.get("email");
        if (email == null || email.isEmpty() || file == null) return failure("E-mail or file missing");
        mails.add(new Mail(email, fields.get("subject"), fields.get("message"), fileName, file));
        return success();
    }

    private static String attribute(String headers, String name) {
        String key = "; " + name + "=\"";
        int index = headers.indexOf(key);
        if (index < 0) return null;
        int from = index + key.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject failure(Object message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }
}
