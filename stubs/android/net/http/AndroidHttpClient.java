// Stand-in for Android's android.net.http.AndroidHttpClient: hands on to httpclient's DefaultHttpClient.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient();

	private AndroidHttpClient() {
	}

	/** A client sending the given user agent. */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient httpClient = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
		return httpClient;
	}

	public HttpParams getParams() {
		return client.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// Requests from the main thread go through here, while the real client rejects them.
		return client.execute(request);
	}

	/** Releases the connections. */
	public void close() {
		client.getConnectionManager().shutdown();
	}
}
