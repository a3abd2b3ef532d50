/*
 * Volley request that sends a multipart/form-data body and hands the raw NetworkResponse to its
 * listener. getBody writes every text parameter from getParams as its own part, then every file
 * part from getByteData, then the closing boundary. Subclasses supply data by overriding getParams
 * and getByteData; either may return null to add no parts of that kind. The response is delivered
 * unparsed, with cache headers taken from the HTTP response.
 */
package mic.app.gastosdiarios.server;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Fixed per instance from the construction time, so getBodyContentType and getBody always
     * agree on the same boundary string.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Default adds no file parts; getBody skips a null map. Override to return part name to
     * DataPart entries.
     */
    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        // Advertises the boundary that separates parts; the server splits the body on exactly this
        // string.
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Volley's base getParams returns null unless a subclass overrides it, hence the null
            // check.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeTextPart(stream, entry.getKey(), entry.getValue());
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    writeDataPart(stream, entry.getKey(), entry.getValue());
                }
            }
            // The final delimiter is "--" + boundary + "--"; without it the server cannot tell
            // where the last part ends.
            write(stream, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            return stream.toByteArray();
        } catch (IOException e) {
            VolleyLog.e("getBody(): " + e.getMessage());
        }
        // On a write failure the error is logged and null is returned, so the request goes out
        // with no body.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // No parsing: the whole NetworkResponse is passed through as the result.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * Every header and text value is encoded as UTF-8, matching the charset declared in the text
     * parts.
     */
    private void write(ByteArrayOutputStream stream, String text) throws IOException {
        stream.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For name "user" and value "a" this writes "--" + boundary, a Content-Disposition line with
     * name="user", a text/plain UTF-8 Content-Type line, a blank line, then "a", each ending in
     * CRLF.
     */
    private void writeTextPart(ByteArrayOutputStream stream, String name, String value) throws IOException {
        write(stream, TWO_HYPHENS + boundary + LINE_END);
        write(stream, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write(stream, "Content-Type: text/plain; charset=UTF-8" + LINE_END);
        write(stream, LINE_END);
        // A null value becomes an empty part rather than the text "null".
        write(stream, (value == null ? "" : value) + LINE_END);
    }

    /**
     * Same layout as a text part, but the disposition adds the file name and the Content-Type
     * comes from the part itself.
     */
    private void writeDataPart(ByteArrayOutputStream stream, String name, DataPart part) throws IOException {
        write(stream, TWO_HYPHENS + boundary + LINE_END);
        write(stream, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + part.getFileName() + "\"" + LINE_END);
        write(stream, "Content-Type: " + part.getType() + LINE_END);
        write(stream, LINE_END);
        // Content bytes are written as they are, with no encoding; the CRLF after them ends the
        // part before the next boundary.
        stream.write(part.getContent());
        write(stream, LINE_END);
    }

    /**
     * One file part: the file name and MIME type written into the part headers, and the raw bytes
     * written as the body.
     */
    public static class DataPart {

        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public byte[] getContent() {
            return content;
        }

        public String getFileName() {
            return fileName;
        }

        public String getType() {
            return type;
        }
    }
}
