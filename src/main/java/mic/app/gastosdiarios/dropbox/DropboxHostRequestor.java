/*
 * Redirects each request of the Dropbox SDK to a configured base address by rewriting its URL,
 * then hands the call unchanged to a standard requestor built with the default config. GET, POST,
 * streaming POST and PUT all pass through the same rewrite, and headers are forwarded as given.
 */
package mic.app.gastosdiarios.dropbox;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;

/**
 * Sends the Dropbox SDK's requests to another address (pref "dropbox_host", e.g. http://127.0.0.1:8080)
 * instead of Dropbox's own hosts. Used only when that pref is set.
 */
public class DropboxHostRequestor extends HttpRequestor {

    private final StandardHttpRequestor requestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
    private final String host;

    public DropboxHostRequestor(String host) {
        this.host = host;
    }

    // https://api.dropboxapi.com/2/files/... -> <host>/2/files/...
    private String toHost(String url) {
        return host + url.substring(url.indexOf('/', "https://".length()));
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return requestor.doGet(toHost(url), headers);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        return requestor.startPost(toHost(url), headers);
    }

    @Override
    public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
        return requestor.startPostInStreamingMode(toHost(url), headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return requestor.startPut(toHost(url), headers);
    }
}
