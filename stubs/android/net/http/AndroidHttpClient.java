/*
 * Stand-in for the framework's android.net.http.AndroidHttpClient, which left the platform in API 23
 * (android-all 15 lacks it and no registry serves it). An org.apache.http.client.HttpClient that
 * hands every call to a client built by httpclient 4.3.6's HttpClientBuilder with the given user
 * agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient implements HttpClient {

	private final CloseableHttpClient mDelegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		mDelegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (userAgent != null)
			builder.setUserAgent(userAgent);
		return new AndroidHttpClient(builder.build());
	}

	public void close() {
		try {
			mDelegate.close();
		} catch (IOException e) {
			// nothing is left to release
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public HttpParams getParams() {
		return mDelegate.getParams();
	}

	@Override
	@SuppressWarnings("deprecation")
	public ClientConnectionManager getConnectionManager() {
		return mDelegate.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		return mDelegate.execute(request);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return mDelegate.execute(request, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, context);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
		return mDelegate.execute(request, handler);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
		return mDelegate.execute(request, handler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, handler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, handler, context);
	}
}
