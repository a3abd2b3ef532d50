/*
 * Stand-in for Google Drive (the Drive API v3 at https://www.googleapis.com/), for runs and tests without
 * the internet. Not part of the app. A local HTTP server on 127.0.0.1 with a free port, holding the files in
 * memory, that answers the part of the REST API the Drive client library (google-api-services-drive) calls for
 * google.DriveService, in the API's JSON:
 *   GET    drive/v3/files?q=...                  files.list -> {"kind":"drive#fileList","files":[file...]};
 *                                                q: terms joined by "and": name/mimeType = or != 'x',
 *                                                'id' in parents, trashed = true|false
 *   POST   drive/v3/files                        files.create, metadata only (a folder) -> file
 *   PATCH  drive/v3/files/{id}                   files.update, metadata (rename) -> file
 *   POST   upload/drive/v3/files?uploadType=resumable, PATCH upload/drive/v3/files/{id}?uploadType=resumable
 *                                                files.create / files.update with content, the resumable protocol
 *                                                the library uses: the metadata starts a session whose address is
 *                                                the Location header; PUT there with Content-Range stores the
 *                                                content (308 with Range until all bytes came) -> file
 *   GET    drive/v3/files/{id}?alt=media         files.get, the content (206 with Content-Range for a Range)
 *   GET    drive/v3/files/{id}                   files.get, the metadata -> file
 *   DELETE drive/v3/files/{id}                   files.delete -> 204
 * A file is {"kind":"drive#file","id","name","mimeType","parents":[...]}; a file without parents goes in "root".
 * PATCH also comes as POST with X-HTTP-Method-Override; gzip request bodies are read. Every request needs an
 * "Authorization: Bearer ..." header (else 401); errors are {"error":{"code","message","errors":[...]}}.
 * Point the app at it with the pref "drive_root_url" (file "store_values") = getUrl().
 */
package mic.app.gastosdiarios.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends LocalServer {

    private static final String FILES = "drive/v3/files";
    private static final Pattern TERM_FIELD = Pattern.compile("(name|mimeType)\\s*(=|!=)\\s*'(.*)'");
    private static final Pattern TERM_PARENTS = Pattern.compile("'(.*)'\\s+in\\s+parents");
    private static final Pattern TERM_TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");

    private static class DriveFile {
        String id;
        String name;
        String mimeType;
        List<String> parents;
        byte[] content;
    }

    private static class Upload {
        String fileId;
        JSONObject metadata;
        String mimeType;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private static class DriveException extends Exception {
        final int code;
        final String reason;

        DriveException(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any value after "Bearer " is accepted and the token is never checked, while Drive
            // answers 401 to a token it does not recognise.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new DriveException(401, "required", "Login Required.");
            }
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) {
                method = exchange.getRequestMethod();
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath().substring(1);
            boolean upload = path.startsWith("upload/");
            path = path.replaceFirst("^(upload|download)/", "");
            byte[] body = readBody(exchange);

            if (query.containsKey("upload_id") && method.equals("PUT")) {
                putContent(exchange, query.get("upload_id"), body);
            } else if (path.equals(FILES) && method.equals("GET")) {
                sendJson(exchange, 200, list(query.get("q")));
            } else if (path.equals(FILES) && method.equals("POST")) {
                writeFile(exchange, null, body, upload, query);
            } else if (path.startsWith(FILES + "/")) {
                DriveFile file = getFile(path.substring(FILES.length() + 1));
                switch (method) {
                    case "GET":
                        if ("media".equals(query.get("alt"))) {
                            sendContent(exchange, file);
                        } else {
                            sendJson(exchange, 200, toJson(file));
                        }
                        break;
                    case "PATCH":
                        writeFile(exchange, file, body, upload, query);
                        break;
                    case "DELETE":
                        // Only this one entry goes, so files whose parents name a deleted folder
                        // stay listed, while Drive also deletes a folder's descendants owned by
                        // the user.
                        files.remove(file.id);
                        exchange.sendResponseHeaders(204, -1);
                        exchange.close();
                        break;
                    default:
                        throw new DriveException(405, "methodNotAllowed", "Method not allowed: " + method);
                }
            } else {
                throw new DriveException(404, "notFound", "Not Found: " + path);
            }
        } catch (DriveException e) {
            sendError(exchange, e.code, e.reason, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendError(exchange, 400, "badRequest", String.valueOf(e.getMessage()));
        }
    }

    private JSONObject list(String q) throws DriveException, JSONException {
        JSONArray array = new JSONArray();
        for (DriveFile file : files.values()) {
            if (q == null || matches(file, q)) {
                array.put(toJson(file));
            }
        }
        // Every match comes in one answer without nextPageToken, and each file always carries the
        // same five keys, while Drive pages the list and returns only the fields asked for.
        return new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", array);
    }

    private boolean matches(DriveFile file, String q) throws DriveException {
        for (String term : q.trim().split("(?i)\\s+and\\s+")) {
            Matcher field = TERM_FIELD.matcher(term.trim());
            Matcher parents = TERM_PARENTS.matcher(term.trim());
            Matcher trashed = TERM_TRASHED.matcher(term.trim());
            boolean match;
            if (field.matches()) {
                String value = field.group(1).equals("name") ? file.name : file.mimeType;
                match = field.group(3).equals(value) == field.group(2).equals("=");
            } else if (parents.matches()) {
                match = file.parents.contains(parents.group(1));
            } else if (trashed.matches()) {
                // Nothing here is ever trashed, since a "trashed" key in metadata is ignored and
                // delete removes the entry, so trashed = false matches every file and trashed =
                // true none.
                match = trashed.group(1).equals("false");
            } else {
                throw new DriveException(400, "invalid", "Invalid Value: q");
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** files.create (file == null) or files.update: metadata at once, or a resumable upload session. */
    private void writeFile(HttpExchange exchange, DriveFile file, byte[] body, boolean upload,
                           Map<String, String> query) throws IOException, DriveException, JSONException {
        JSONObject metadata = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
        if (!upload) {
            sendJson(exchange, 200, toJson(save(file, metadata, null, null)));
            return;
        }
        if (!"resumable".equals(query.get("uploadType"))) {
            throw new DriveException(400, "invalid", "Only uploadType=resumable is served here");
        }
        Upload session = new Upload();
        session.fileId = file == null ? null : file.id;
        session.metadata = metadata;
        session.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, session);
        exchange.getResponseHeaders().set("Location", getUrl() + "upload/" + FILES
                + (file == null ? "" : "/" + file.id) + "?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** A PUT of a resumable session, Content-Range "bytes first-last/total" (total "*" while unknown). */
    private void putContent(HttpExchange exchange, String uploadId, byte[] body)
            throws IOException, DriveException, JSONException {
        Upload session = uploads.get(uploadId);
        if (session == null) {
            throw new DriveException(404, "notFound", "Upload session not found: " + uploadId);
        }
        // The start of Content-Range is not compared with the bytes already held; each body is
        // appended in order of arrival, while Drive places a chunk at its stated offset.
        session.content.write(body);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(body.length) : range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || session.content.size() < Long.parseLong(total)) {
            if (session.content.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.content.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
            return;
        }
        uploads.remove(uploadId);
        DriveFile file = session.fileId == null ? null : getFile(session.fileId);
        sendJson(exchange, 200, toJson(save(file, session.metadata, session.mimeType, session.content.toByteArray())));
    }

    private DriveFile save(DriveFile file, JSONObject metadata, String mimeType, byte[] content) throws JSONException {
        if (file == null) {
            file = new DriveFile();
            file.id = UUID.randomUUID().toString().replace("-", "");
            file.name = "Untitled";
            // A file created without parents gets the literal id "root" as parent, while Drive
            // reports the actual id of the My Drive folder there.
            file.parents = new ArrayList<>(Arrays.asList("root"));
            file.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
            JSONArray parents = metadata.optJSONArray("parents");
            if (parents != null && parents.length() > 0) {
                file.parents.clear();
                for (int i = 0; i < parents.length(); i++) {
                    file.parents.add(parents.getString(i));
                }
            }
            files.put(file.id, file);
        }
        // Parents never change on update, since addParents and removeParents in the query are not
        // read, while Drive moves the file with them.
        file.name = metadata.optString("name", file.name);
        file.mimeType = metadata.optString("mimeType", file.mimeType);
        if (content != null) {
            file.content = content;
        }
        return file;
    }

    private void sendContent(HttpExchange exchange, DriveFile file) throws IOException, DriveException {
        if (file.content == null) {
            throw new DriveException(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        }
        byte[] content = file.content;
        String range = exchange.getRequestHeaders().getFirst("Range");

        if (range == null || content.length == 0) {
            send(exchange, 200, file.mimeType, content);
            return;
        }
        // Only bytes=first-last or bytes=first- is read; a suffix range such as bytes=-500, or a
        // start past the end, raises a RuntimeException that handle turns into 400, where Drive
        // serves the tail or answers 416.
        String[] bounds = range.substring(range.indexOf('=') + 1).split("-", -1);
        int first = Integer.parseInt(bounds[0]);
        int last = bounds[1].isEmpty() ? content.length - 1 : (int) Math.min(Long.parseLong(bounds[1]), content.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        send(exchange, 206, file.mimeType, Arrays.copyOfRange(content, first, last + 1));
    }

    private DriveFile getFile(String id) throws DriveException {
        DriveFile file = files.get(id);
        if (file == null) {
            throw new DriveException(404, "notFound", "File not found: " + id + ".");
        }
        return file;
    }

    private static JSONObject toJson(DriveFile file) throws JSONException {
        return new JSONObject().put("kind", "drive#file").put("id", file.id).put("name", file.name)
                .put("mimeType", file.mimeType).put("parents", new JSONArray(file.parents));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, int code, String reason, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("domain", "global").put("reason", reason).put("message", message);
            sendJson(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code)
                    .put("message", message).put("errors", new JSONArray().put(error))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
