/*
 * Stand-in for the part of the Dropbox API v2 that the Dropbox SDK (com.dropbox.core, called by
 * dropbox.DropboxV2) uses, for runs and tests without Dropbox. Not part of the app.
 * A local HTTP server on 127.0.0.1 with a free port and one account (the access token and e-mail given),
 * whose files are kept in memory. Paths are case-insensitive, as on Dropbox; a folder exists while it holds
 * a file. Every call needs "Authorization: Bearer <token>", else 401 invalid_access_token.
 *   POST /2/users/get_current_account                  -> FullAccount
 *   POST /2/files/get_metadata   {"path"}              -> file or folder metadata
 *   POST /2/files/list_folder    {"path"}              -> {"entries":[...],"cursor","has_more":false}
 *   POST /2/files/delete_v2      {"path"}              -> {"metadata"} (a folder goes with all it holds)
 *   POST /2/files/upload    Dropbox-API-Arg {"path"}, body = the file -> file metadata (always overwrites)
 *   POST /2/files/download  Dropbox-API-Arg {"path"}   -> the file, its metadata in Dropbox-API-Result
 * A missing path answers 409 with the route's not_found error, as Dropbox does.
 * Point the app at it with the pref "dropbox_host" (file "store_values") = getUrl(), and link the account
 * as ActivityDropboxLogin does after the sign-in: pref "ACCESS_KEY" = the token, "dropbox" = 1.
 */
package mic.app.gastosdiarios.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DropboxServer extends LocalServer {

    private static class StoredFile {
        final String path;
        final byte[] content;
        final String rev;
        final Date modified = new Date();

        StoredFile(String path, byte[] content, String rev) {
            this.path = path;
            this.content = content;
            this.rev = rev;
        }
    }

    /** A call that ends in an error: HTTP status and the body to answer. */
    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    private final String accessToken;
    private final String email;
    private final Map<String, StoredFile> files = new TreeMap<>();
    private int revisions = 0;

    public DropboxServer(String accessToken, String email) {
        this.accessToken = accessToken;
        this.email = email;
    }

    /** Address to store in "dropbox_host", without the last "/": the SDK's paths begin with one. */
    @Override
    public String getUrl() {
        return super.getUrl().substring(0, super.getUrl().length() - 1);
    }

    /** Puts a file on the account, as an upload from elsewhere would. */
    public synchronized void putFile(String path, byte[] content) {
        String display = normalize(path);
        files.put(display.toLowerCase(Locale.ROOT), new StoredFile(display, content, String.format("%09x", ++revisions)));
    }

    /** The content of a file on the account, or null when there is none. */
    public synchronized byte[] getFile(String path) {
        StoredFile file = files.get(normalize(path).toLowerCase(Locale.ROOT));
        return file == null ? null : file.content;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath();
        byte[] body = readBody(exchange);
        byte[] answer;
        String resultHeader = null;
        int status = 200;

        try {
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw apiError(401, "invalid_access_token/", tag("invalid_access_token"));
            }
            synchronized (this) {
                switch (route) {
                    case "/2/users/get_current_account":
                        answer = json(account());
                        break;
                    case "/2/files/get_metadata":
                        answer = json(getMetadata(argument(body)));
                        break;
                    case "/2/files/list_folder":
                        // The recursive and limit arguments are ignored: only direct children come
                        // back, all in one page, while Dropbox lists every level when recursive is
                        // true and pages long listings.
                        answer = json(listFolder(argument(body)));
                        break;
                    case "/2/files/delete_v2":
                        answer = json(new JSONObject().put("metadata", delete(argument(body))));
                        break;
                    case "/2/files/upload":
                        // Mode, autorename and client_modified in Dropbox-API-Arg are ignored and
                        // an existing file is always replaced, unlike Dropbox, whose default mode,
                        // add, leaves an existing file in place and reports a conflict.
                        putFile(argument(exchange).getString("path"), body);
                        answer = json(getMetadata(argument(exchange)));
                        break;
                    case "/2/files/download":
                        StoredFile file = files.get(key(argument(exchange)));
                        if (file == null) throw notFound("path");
                        resultHeader = metadata(file).toString();
                        answer = file.content;
                        break;
                    default:
                        throw new ApiError(400, "Unknown API function: " + route);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            answer = ("Error in call to API function \"" + route + "\": " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }

        exchange.getResponseHeaders().set("X-Dropbox-Request-Id", Integer.toHexString(route.hashCode()));
        if (resultHeader != null) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", resultHeader);
        }
        send(exchange, status, resultHeader != null ? "application/octet-stream" : status == 400 ? "text/plain" : "application/json", answer);
    }

    private JSONObject account() throws JSONException {
        JSONObject name = new JSONObject()
                .put("given_name", "Dropbox")
                .put("surname", "User")
                .put("familiar_name", "Dropbox")
                .put("display_name", "Dropbox User")
                .put("abbreviated_name", "DU");
        return new JSONObject()
                .put("account_id", "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc")
                .put("name", name)
                .put("email", email)
                .put("email_verified", true)
                .put("disabled", false)
                .put("country", "US")
                .put("locale", "en")
                .put("referral_link", "https://db.tt/ZITNuhtI")
                .put("is_paired", false)
                .put("account_type", tag("basic"))
                .put("root_info", tag("user").put("root_namespace_id", "3235641").put("home_namespace_id", "3235641"));
    }

    private JSONObject getMetadata(JSONObject argument) throws JSONException, ApiError {
        String key = key(argument);
        StoredFile file = files.get(key);
        if (file != null) {
            return metadata(file);
        }
        String folder = folderPath(key);
        if (folder == null) throw notFound("path");
        return folderMetadata(folder);
    }

    private JSONObject listFolder(JSONObject argument) throws JSONException, ApiError {
        String key = key(argument);
        if (!key.isEmpty() && folderPath(key) == null) throw notFound("path");

        Map<String, JSONObject> entries = new TreeMap<>();
        for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
            if (!entry.getKey().startsWith(key + "/")) continue;
            int slash = entry.getKey().indexOf('/', key.length() + 1);
            if (slash < 0) {
                entries.put(entry.getKey(), metadata(entry.getValue()));
            } else {
                entries.put(entry.getKey().substring(0, slash), folderMetadata(entry.getValue().path.substring(0, slash)));
            }
        }
        return new JSONObject()
                .put("entries", new JSONArray(entries.values()))
                .put("cursor", "cursor-" + key.hashCode())
                .put("has_more", false);
    }

    private JSONObject delete(JSONObject argument) throws JSONException, ApiError {
        String key = key(argument);
        // Deleting the last file in a folder also makes that folder disappear here, unlike
        // Dropbox, which keeps empty folders.
        StoredFile file = files.remove(key);
        if (file != null) {
            return metadata(file);
        }
        String folder = folderPath(key);
        if (folder == null) throw notFound("path_lookup");
        JSONObject metadata = folderMetadata(folder);
        files.keySet().removeIf(path -> path.startsWith(key + "/"));
        return metadata;
    }

    /** Display path of the folder with this lower-case path, or null when no file is inside it. */
    private String folderPath(String key) {
        for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
            if (entry.getKey().startsWith(key + "/")) {
                return entry.getValue().path.substring(0, key.length());
            }
        }
        return null;
    }

    private JSONObject metadata(StoredFile file) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(file.modified);
        // File metadata carries no content_hash, which Dropbox includes for every file.
        return tag("file")
                .put("name", file.path.substring(file.path.lastIndexOf('/') + 1))
                .put("id", "id:" + Integer.toHexString(file.path.toLowerCase(Locale.ROOT).hashCode()))
                .put("client_modified", date)
                .put("server_modified", date)
                .put("rev", file.rev)
                .put("size", file.content.length)
                .put("path_lower", file.path.toLowerCase(Locale.ROOT))
                .put("path_display", file.path)
                .put("is_downloadable", true);
    }

    private JSONObject folderMetadata(String path) throws JSONException {
        return tag("folder")
                .put("name", path.substring(path.lastIndexOf('/') + 1))
                .put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()))
                .put("path_lower", path.toLowerCase(Locale.ROOT))
                .put("path_display", path);
    }

    private static ApiError notFound(String errorTag) throws JSONException {
        return apiError(409, errorTag + "/not_found/", tag(errorTag).put(errorTag, tag("not_found")));
    }

    private static ApiError apiError(int status, String summary, JSONObject error) throws JSONException {
        return new ApiError(status, new JSONObject().put("error_summary", summary).put("error", error).toString());
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    private static JSONObject argument(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static JSONObject argument(HttpExchange exchange) throws JSONException {
        return new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
    }

    private static String key(JSONObject argument) throws JSONException {
        return normalize(argument.getString("path")).toLowerCase(Locale.ROOT);
    }

    // "/Folder/" and "/Folder" are the same folder; "" and "/" are the root
    private static String normalize(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static byte[] json(JSONObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }
}
