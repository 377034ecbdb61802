/*
 * Builds Apache HttpClient GET and POST requests for the app's server, reads response bodies into
 * strings or byte arrays, and logs request and response headers. Most builders add a Basic
 * Authorization header from the stored profile's JID and salted password, or from the temporary
 * login pair when no profile is present, plus the default locale's language as Accept-Language.
 * The connection builders create a new client per call and return it with the response in a
 * CloseableResponse, whose close() the caller must call; on any failure they close the client
 * themselves and return null.
 */
package com.brarefen.im.utils;

import biz.source_code.base64Coder.Base64Coder;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.utils.phonebook.PachedApache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

public class NetTools {
	static {
		// Set when the class loads, so it is in place before any request built here runs; it is a
		// process-wide system property, not limited to these clients.
		System.setProperty("http.keepAlive", "true");
	}

	private static final String TAG = "NetTools";


	
	/**
	 * Holds one header name and value, set once in the constructor.
	 */
	public static class HeaderEntry {
		
		private String mValue;
		private String mName;
		
		public HeaderEntry(String name, String value) {
			mName = name;
			mValue = value;
		}
	}
	
	
	/**
	 * Reads the whole entity into a String, unzipping first when Content-Encoding mentions gzip.
	 * The loop has no normal exit: end of stream throws, so that the catch block closes the stream
	 * and returns what was buffered. Any other read error lands in the same catch, so a failure
	 * mid-stream gives the partial body instead of an exception. Bytes are decoded with the
	 * platform default charset.
	 */
	public static final String readContentPossibleGZip(HttpResponse response) {
		InputStream input = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] prt = new byte[32768];
		try {
			// GZIPInputStream reads the gzip header when it is built, so a body labelled gzip that
			// is not gzip throws here, input stays null, and an empty string is returned.
			if (isGzipContent(response)) {
				input = new GZIPInputStream(response.getEntity().getContent()); 
			} else {
				input = response.getEntity().getContent();
			}
			
			for (;;) {
				int readed = input.read(prt, 0, prt.length);
				if (readed == -1) {
					// The only way out of the loop: the catch below turns end of stream into the
					// return value.
					throw new IOException("End of stream reached");
				}
				baos.write(prt, 0, readed);
			}
		} catch (Throwable e) {
			if (input != null) {
				try {
					input.close();
				} catch (Throwable t) {}
			}
		
			return new String(baos.toByteArray());
		}		
	}
	
	/**
	 * Same end-of-stream-as-exception loop with a 4 KB buffer and no gzip handling; the stream is
	 * left open for the caller, and bytes are decoded with the platform default charset.
	 */
	public static final String readContentCompletely(InputStream input) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] prt = new byte[4096];
		try {
			for (;;) {
				int readed = input.read(prt, 0, prt.length);
				if (readed == -1) {
					throw new IOException("End of stream reached");
				}
				baos.write(prt, 0, readed);
			}
		} catch (Throwable e) {
			return new String(baos.toByteArray());
		}		
	} 
	
	/**
	 * Raw-bytes form of readContentCompletely: returns whatever was read before end of stream or
	 * the first read error, undecoded, and leaves the stream open.
	 */
	public static final byte[] readContentCompletelyAsArray(InputStream input) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] prt = new byte[32768];
		try {
			for (;;) {
				int readed = input.read(prt, 0, prt.length);
				if (readed == -1) {
					throw new IOException("End of stream reached");
				}
				baos.write(prt, 0, readed);
			}
		} catch (Throwable e) {
			return baos.toByteArray();
		}		
	}	

	/**
	 * Returns an unexecuted GET with the auth and language headers for the caller to run on its
	 * own client, or null if building fails, for example on a malformed address.
	 */
	public static final HttpGet buildSecuredGETRequest(String address, boolean zip) {
		try {
			HttpGet get = new HttpGet(address);
			
			if (zip) {
				// Only adds the request header; unzipping is decided later from the response's
				// Content-Encoding, as readContentPossibleGZip does.
				get.setHeader("Accept-Encoding", "deflate, gzip");
			}
			
			String basic_auth;
			
			// Profile credentials win; otherwise element 0 is the user and element 1 the password,
			// so getTemporaryUsedLogin must return at least two entries or this throws and the
			// method returns null.
			if (ProfileDataManager.isProfileDataPresent()) {
				// Example: JID a@b and password p give "Basic " followed by the Base64 of "a@b:p".
				basic_auth = "Basic " + Base64Coder.encodeString(ProfileDataManager.getJID() + ":" + ProfileDataManager.getSaltPassword());
			} else {
				String[] temp_vals = ProfileDataManager.getTemporaryUsedLogin();
				basic_auth =  "Basic " + Base64Coder.encodeString(temp_vals[0] + ":" + temp_vals[1]);
			}
			
			get.setHeader("Authorization", basic_auth);
			get.setHeader("Accept-Language",  Locale.getDefault().getLanguage());
		
			return get;
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while creating GET: " + address, t);
			}
			return null;
		}
	}
	
    /**
     * Unlike the other connection builders, this runs on the caller's client and lets I/O and
     * protocol exceptions propagate instead of returning null; the caller owns the client and must
     * consume and close the response, for example with consumeAndClose.
     */
    public static final HttpResponse buildSecuredGETConnectionForGalleries(HttpClient client, String address, boolean zip)  throws IOException, ClientProtocolException  {   
        HttpGet GET = new HttpGet(address);
		
		if (zip) {
			GET.setHeader("Accept-Encoding", "deflate, gzip");
		}
		
		String basic_auth;
		
		if (ProfileDataManager.isProfileDataPresent()) {
			basic_auth = "Basic " + Base64Coder.encodeString(ProfileDataManager.getJID() + ":" + ProfileDataManager.getSaltPassword());
		} else {
			String[] temp_vals = ProfileDataManager.getTemporaryUsedLogin();
			basic_auth =  "Basic " + Base64Coder.encodeString(temp_vals[0] + ":" + temp_vals[1]);
		}
		
		GET.setHeader("Authorization", basic_auth);
		GET.setHeader("Accept-Language",  Locale.getDefault().getLanguage());
        
	    return client.execute(GET);
    }    
    
    /**
     * An HTTP error status is not a failure here: it comes back inside the CloseableResponse for
     * the caller to check. Only exceptions lead to the null return.
     */
    public static final CloseableResponse buildSecuredGETConnection(String address, boolean zip) {
    	// Created outside the try so the catch can close it when building or executing fails.
    	HttpClient client = PachedApache.getNewHttpClient();
    	try {
			HttpGet GET = new HttpGet(address);
			
			if (zip) {
				GET.setHeader("Accept-Encoding", "deflate, gzip");
			}
			
			String basic_auth;
			
			if (ProfileDataManager.isProfileDataPresent()) {
				basic_auth = "Basic " + Base64Coder.encodeString(ProfileDataManager.getJID() + ":" + ProfileDataManager.getSaltPassword());
			} else {
				String[] temp_vals = ProfileDataManager.getTemporaryUsedLogin();
				basic_auth =  "Basic " + Base64Coder.encodeString(temp_vals[0] + ":" + temp_vals[1]);
			}
			
			GET.setHeader("Authorization", basic_auth);
			GET.setHeader("Accept-Language",  Locale.getDefault().getLanguage());
			
			// The client passes to the CloseableResponse only on success.
			return new CloseableResponse(client, client.execute(GET));
		} catch (Throwable t) {
			closeClient(client);
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while accessing: " + address, t);
			}
			return null;
		}
    }  
    
    /**
     * Same as the two-argument overload plus one extra header; it is set last, so if its name
     * matches one set above, such as Accept-Language, setHeader replaces that value.
     */
    public static CloseableResponse buildSecuredGETConnection(String address, boolean zip, String header, String header_val) {
    	HttpClient client = PachedApache.getNewHttpClient();
    	try {
			HttpGet GET = new HttpGet(address);
			
			if (zip) {
				GET.setHeader("Accept-Encoding", "deflate, gzip");
			}
			
			String basic_auth;
			
			if (ProfileDataManager.isProfileDataPresent()) {
				basic_auth = "Basic " + Base64Coder.encodeString(ProfileDataManager.getJID() + ":" + ProfileDataManager.getSaltPassword());
			} else {
				String[] temp_vals = ProfileDataManager.getTemporaryUsedLogin();
				basic_auth =  "Basic " + Base64Coder.encodeString(temp_vals[0] + ":" + temp_vals[1]);
			}
			
			GET.setHeader("Authorization", basic_auth);
			GET.setHeader("Accept-Language",  Locale.getDefault().getLanguage());
			GET.setHeader(header, header_val);
			
			return new CloseableResponse(client, client.execute(GET));
		} catch (Throwable t) {
			closeClient(client);
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while accessing: " + address, t);
			}
			return null;
		}
    }      	
	
    /**
     * Sends no Authorization header and takes the standard client from PachedApache instead of
     * getNewHttpClient; the ownership and null-on-failure rules are the same.
     */
    public static CloseableResponse buildUnsecuredGETConnection(String address, boolean zip) {
    	HttpClient client = PachedApache.getStandardHttpClient();
		try {
			HttpGet GET = new HttpGet(address);
			
			if (zip) {
				GET.setHeader("Accept-Encoding", "deflate, gzip");
			}
			
			GET.setHeader("Accept-Language",  Locale.getDefault().getLanguage());

			return new CloseableResponse(client, client.execute(GET));			
		} catch (Throwable t) {
			closeClient(client);
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while accessing: " + address, t);
			}
			
			return null;
		}
    } 	
	
    /**
     * Authenticated POST whose body is content encoded as UTF-8; a null content makes the entity
     * constructor throw, so the client is closed and null is returned.
     */
    public static CloseableResponse buildSecuredPOSTConnection(String address, String content, boolean zip) {
		HttpClient client = PachedApache.getNewHttpClient();
		try {
			HttpPost POST = new HttpPost(address);

			if (zip) {
				POST.setHeader("Accept-Encoding", "deflate, gzip");
			}

			String basic_auth;

			if (ProfileDataManager.isProfileDataPresent()) {
				basic_auth = "Basic " + Base64Coder.encodeString(ProfileDataManager.getJID() + ":" + ProfileDataManager.getSaltPassword());
			} else {
				String[] temp_vals = ProfileDataManager.getTemporaryUsedLogin();
				basic_auth =  "Basic " + Base64Coder.encodeString(temp_vals[0] + ":" + temp_vals[1]);
			}

			POST.setHeader("Authorization", basic_auth);
			POST.setHeader("Accept-Language", Locale.getDefault().getLanguage());

			StringEntity entity = new StringEntity(content, "UTF-8");
			POST.setEntity(entity);

			return new CloseableResponse(client, client.execute(POST));
		} catch (Throwable t) {
			closeClient(client);
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while accessing: " + address, t);
			}
			return null;
		}
    }      
    
	/**
	 * Returns an unexecuted authenticated POST with no body and no Accept-Encoding header; the
	 * caller adds the entity and executes it. Errors print a stack trace and give null instead of
	 * going to LOG.
	 */
	public static HttpPost buildSecuredPOSTRequest(String address) {
		try {
			HttpPost post = new HttpPost(address);
			
			String basic_auth;
			if (ProfileDataManager.isProfileDataPresent()) {
				basic_auth = "Basic " + Base64Coder.encodeString(ProfileDataManager.getJID() + ":" + ProfileDataManager.getSaltPassword());
			} else {
				String[] temp_vals = ProfileDataManager.getTemporaryUsedLogin();
				basic_auth =  "Basic " + Base64Coder.encodeString(temp_vals[0] + ":" + temp_vals[1]);
			}
			
			post.setHeader("Authorization", basic_auth);
			post.setHeader("Accept-Language",  Locale.getDefault().getLanguage());

			return post;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}		
    }

	/**
	 * Case-insensitive on the header name; on the value it is a substring test, so "gzip", "GZIP",
	 * "x-gzip" and "gzip, br" all count. False when no such header exists.
	 */
	public static boolean isGzipContent(HttpResponse response) {	
		boolean gzip = false;
	
		Header [] headers = response.getAllHeaders();
		for (Header header: headers) {
			if (header.getName().toLowerCase().equals("content-encoding")) {
				if (header.getValue().toLowerCase().contains("gzip")) {
					gzip = true;
					break;
				}
			}
		}
	
		return gzip;
	}   

	/**
	 * Null-safe; each step catches its own failure, so the close below still runs when consuming
	 * fails, for example when the response has no entity.
	 */
	public static void consumeAndClose(HttpResponse response) {
		if (response != null) {
			// The response entity must be consumed so that the connection can be reused.
			try {
				response.getEntity().consumeContent();
			} catch (Throwable t) {
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Cannot consume entity");
				}
			}
			
			// Only closeable responses are closed; other responses are released by consuming the
			// entity alone.
			if (response instanceof CloseableHttpResponse) {
				try {
					((CloseableHttpResponse) response).close();
				} catch (Throwable t) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Cannot close response");
					}
				}
			}
		}
	}	

	/**
	 * Closes only CloseableHttpClient instances and ignores close errors; any other HttpClient is
	 * left as it is.
	 */
	public static void closeClient(HttpClient client) {
		if ((client != null) && (client instanceof CloseableHttpClient)) {
			try {
				((CloseableHttpClient) client).close();
			} catch (Throwable t) {}
		}
	}	
	
	/**
	 * Builds one multi-line log entry: banner, optional context line, request line, then one line
	 * per header. Basic credentials are replaced by a fixed placeholder before logging. The text
	 * is built even when logging is off.
	 */
	public static void traceHeaders(String tag, HttpRequest request, String source_url) {
		Header [] headers = request.getAllHeaders();

		StringBuilder buf = new StringBuilder();
		
		RequestLine request_line = request.getRequestLine();
		
		buf.append("========== Headers trace -> =======\n");
		if (!StringUtils.isEmpty(source_url)) {
			buf.append("Context info: ").append(source_url).append('\n');
		}
		buf.append(request_line.getMethod()).append(' ').append(request_line.getUri()).append(' ').append(request_line.getProtocolVersion().toString()).append('\n');
		for (Header header : headers) {
			String name = header.getName();
			String value = header.getValue();
			
			if (name.equals("Authorization") && value != null && value.startsWith("Basic")) {
				buf.append("=> ").append(name).append(": ").append("Basic [base64 data]").append('\n');
			} else {
				buf.append("=> ").append(name).append(": ").append(value).append('\n');
			}
		}
		buf.append("===================================");
		
		if (LOG.isLogEnabled()) {
			LOG.DO(tag, buf.toString());
		}
	}

	/**
	 * Response counterpart: status code, reason phrase and protocol version in place of the
	 * request line, with the same placeholder for Basic Authorization values.
	 */
	public static void traceHeaders(String tag, HttpResponse response, String source_url) {
		Header [] headers = response.getAllHeaders();

		StringBuilder buf = new StringBuilder();
		
		StatusLine status_line = response.getStatusLine();
		
		buf.append("========== Headers trace <- =======\n");
		if (!StringUtils.isEmpty(source_url)) {
			buf.append("Context info: ").append(source_url).append('\n');
		}
		buf.append("HTTP ").append(status_line.getStatusCode()).append(' ').append(status_line.getReasonPhrase()).append(' ').append(status_line.getProtocolVersion().toString()).append('\n');
		
		for (Header header : headers) {
			String name = header.getName();
			String value = header.getValue();
			
			if (name.equals("Authorization") && value.startsWith("Basic")) {
				buf.append("=> ").append(name).append(": ").append("Basic [base64 data]").append('\n');
			} else {
				buf.append("=> ").append(name).append(": ").append(value).append('\n');
			}
			
		}
		buf.append("===================================");
		
		if (LOG.isLogEnabled()) {
			LOG.DO(tag, buf.toString());
		}
	}	
	
	/**
	 * Registers interceptors that log the headers of each request and response going through
	 * clients built from this builder. Added last, so the request trace includes headers set by
	 * interceptors registered earlier. Both entries carry the hex hash of the HttpContext, which
	 * pairs a response log with its request.
	 */
	public static void bindHeadersMonitor(HttpClientBuilder clientBuilder) {
		clientBuilder.addInterceptorLast(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext http_context) throws HttpException, IOException {
				traceHeaders("HttpClient", request, "[context: "+ Integer.toHexString(http_context.hashCode()) + "] " + request.getRequestLine().getUri());
			}
		}); 		
    	clientBuilder.addInterceptorLast(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext http_context) throws HttpException, IOException {
				traceHeaders("HttpClient", response, "[context: "+ Integer.toHexString(http_context.hashCode()) + "]");
			}
		});	
	}
	
	/**
	 * Pairs a response with the client that produced it so both are released together; only
	 * NetTools can create one, since the constructor is private. close() consumes the entity
	 * before closing the client.
	 */
	public static class CloseableResponse {
		public final HttpClient mClient;
		public final HttpResponse mResponse;
		
		private CloseableResponse(HttpClient client, HttpResponse response) { 
			mClient = client;
			mResponse = response;
		}
		
		public void close() {
			consumeAndClose(mResponse);
			closeClient(mClient);
		}
	}
}
