package com.brarefen.im.utils.phonebook;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;

/**
 * Builds the HttpClients every server call uses. The clients trust the system's certificates and
 * the ones in res/raw/keystore (PKCS12), and pool their connections, so one client can serve
 * several threads at once.
 */
public class PachedApache {
	private static final String TAG = "PachedApache";
	private static final String KEYSTORE_PASSWORD = "keystore";
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

	private static SSLContext mSslContext;

	/** A new client that also trusts the certificates of res/raw/keystore. */
	public static HttpClient getNewHttpClient() {
		return build(getSslContext());
	}

	/** A new client with the system's trust only. */
	public static HttpClient getStandardHttpClient() {
		return build(null);
	}

	private static HttpClient build(SSLContext ssl) {
		RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory());
		registry.register("https", ssl == null ? SSLConnectionSocketFactory.getSocketFactory() : new SSLConnectionSocketFactory(ssl));
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry.build());
		manager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
		manager.setMaxTotal(MAX_CONNECTIONS_PER_ROUTE * 4);

		HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(manager);
		if (LOG.isLogEnabled()) {
			NetTools.bindHeadersMonitor(builder);
		}
		return builder.build();
	}

	private static synchronized SSLContext getSslContext() {
		if (mSslContext == null) {
			try {
				final X509TrustManager system = trustManager(null);
				final X509TrustManager own = trustManager(loadKeystore());
				X509TrustManager both = new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						system.checkClientTrusted(chain, authType);
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						try {
							own.checkServerTrusted(chain, authType);
						} catch (CertificateException e) {
							system.checkServerTrusted(chain, authType);
						}
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						X509Certificate[] a = system.getAcceptedIssuers(), b = own.getAcceptedIssuers();
						X509Certificate[] all = new X509Certificate[a.length + b.length];
						System.arraycopy(a, 0, all, 0, a.length);
						System.arraycopy(b, 0, all, a.length, b.length);
						return all;
					}
				};
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { both }, null);
				mSslContext = context;
			} catch (Throwable t) {
				LOG.DO(TAG, "Own trust store unavailable, using the system's", t);
				try {
					mSslContext = SSLContext.getDefault();
				} catch (Throwable e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return mSslContext;
	}

	private static KeyStore loadKeystore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = TalkApplication.INSTANCE.getResources().openRawResource(R.raw.keystore);
		try {
			store.load(in, KEYSTORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	private static X509TrustManager trustManager(KeyStore store) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new IllegalStateException("No X509TrustManager");
	}
}
