/*
 * Runs the file service's HTTP transfers: multipart POST uploads of a file stream or avatar bytes,
 * and resumable GET downloads into a caller's stream. Each upload builds a leading boundary header
 * and a closing boundary in memory and sends them with the payload through a MultiPartInputStream
 * whose byte count is declared in advance. The upload then parses the server's JSON reply. Each
 * call creates its own client and releases the response and client in a finally block, so no
 * connection state is shared between calls.
 */
package com.brarefen.im.data.files;

import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MD5;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.ObjectHolder;
import com.brarefen.im.utils.SHA1;
import com.brarefen.im.utils.phonebook.PachedApache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Holds only static methods; the one field is the tag used for every log line.
 */
public class HttpHelper
{
	private static final String TAG = "HttpHelper";
	
	/**
	 * file_size must equal the exact number of bytes file_stream will yield, because it becomes
	 * part of the declared Content-Length. Returns the reply's "public_link" value, which
	 * org.json's optString gives as an empty string when the key is absent.
	 */
	public static String performUploadOneShot(
		final String file_name,
		long file_size,
		InputStream file_stream,
		String upload_url,
		final Uploader.ProgressListener listener)
		throws Throwable
	{
		final HttpPost request = NetTools.buildSecuredPOSTRequest(upload_url);

		// Takes the MD5 string of the current time from index 16 onward and wraps it in "%%%", so
		// the boundary varies between uploads.
		final String boundary = "%%%" + MD5.calculateMD5_string(String.valueOf(System.currentTimeMillis())).substring(16) + "%%%";
		
		final String crlf = "\r\n";
		final String two_hyphens = "--";

		final ByteArrayOutputStream part1 = new ByteArrayOutputStream();
		final ByteArrayOutputStream part2 = new ByteArrayOutputStream();

		final PrintStream part1_print = new PrintStream(part1);
		final PrintStream part2_print = new PrintStream(part2);

		// The part header begins with CRLF, then "--" plus the boundary, then the disposition line
		// and a blank line that separates headers from the file bytes.
		part1_print.print(crlf);
		part1_print.print(two_hyphens);
		part1_print.print(boundary);
		part1_print.print(crlf);
		part1_print.print("Content-Disposition: ");
		part1_print.print("form-data; name=\"userfile\"; filename=\"" + file_name + "\"");
		part1_print.print(crlf);
		part1_print.print(crlf);

		// The closing delimiter is the boundary with "--" on both sides, which marks the end of
		// the multipart body.
		part2_print.print(crlf);
		part2_print.print(two_hyphens);
		part2_print.print(boundary);
		part2_print.print(two_hyphens);
		part2_print.print(crlf);
		
		// Sizes are read after printing, so the count matches the bytes actually produced,
		// including any multi-byte characters in file_name. Example: a 40-byte header, a 1000-byte
		// file and a 30-byte trailer give 1070.
		final long content_length = part1.size() + file_size + part2.size();
		
		if(LOG.isLogEnabled())
		{
			LOG.DO(TAG, "Calculated length: " + content_length);
		}
		
		final byte[] part1_compiled = part1.toByteArray();
		final byte[] part2_compiled = part2.toByteArray();
		
		InputStreamEntity entity = new InputStreamEntity(
			new MultiPartInputStream(
				new MultiPartInputStream.ProgressCallback()
				{
					@Override
					public boolean onProgress(long uploaded_size, long total_size)
					{
						// Swaps the argument order for the listener, and passes the listener's
						// boolean back to the stream.
						return listener.onProgressUpdated(total_size, uploaded_size);
					}
				},
				new MultiPartInputStream.Part(new ByteArrayInputStream(part1_compiled), part1_compiled.length, false),
				new MultiPartInputStream.Part(file_stream, file_size, true),
				new MultiPartInputStream.Part(new ByteArrayInputStream(part2_compiled), part2_compiled.length, false)
			),
			content_length
		){
			
			// The body is read once from file_stream and cannot be regenerated, so the client is
			// told it cannot resend the entity.
			@Override
			public boolean isRepeatable()
			{
				return false;
			}
		};
		request.setEntity(entity);
		request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		request.addHeader("Connection", "Close");
		
		HttpClient client = PachedApache.getNewHttpClient();
		// Sends Expect: 100-continue so the server can refuse the request before the body is
		// streamed. The timeouts allow 17 s to connect and 35 s between reads.
		request.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		HttpConnectionParams.setConnectionTimeout(request.getParams(), 17 * 1000);
		HttpConnectionParams.setSoTimeout(request.getParams(), 35 * 1000);

		HttpResponse response = null;
		
		String response_text = null;
		try
		{
			response = client.execute(request);
			
			int response_code = response.getStatusLine().getStatusCode();
			if(LOG.isLogEnabled())
			{
				LOG.DO(TAG, "Response code: " + response_code);
			}
			
			// On any status other than 200, the error body is read and put into the exception
			// text. The finally block still runs afterwards.
			if(response_code != 200)
			{
				String error_text = NetTools.readContentPossibleGZip(response);
				NetTools.consumeAndClose(response);
				throw new RuntimeException("Invalid response code: "  + response_code + " (" + error_text + ")");
			}
			response_text = NetTools.readContentPossibleGZip(response);
		}
		finally
		{
			NetTools.consumeAndClose(response);
			NetTools.closeClient(client);
		}
		
		if(LOG.isLogEnabled())
		{
			LOG.DO(TAG, "Uploading response: " + response_text);
		}

		JSONObject response_json = new JSONObject(response_text);
		return response_json.optString("public_link");
	}
	
	/**
	 * Same multipart layout as performUploadOneShot but with a fixed filename and no progress
	 * callback or timeouts. Returns true only when the reply's "status" equals "ok".
	 */
	public static boolean performUploadAvatar(byte[] image_data) throws Throwable
	{
		String upload_url = "https://" + Addresses.getFilesDevHost() + "/upload_avatar.php";
		if(LOG.isLogEnabled())
		{
			LOG.DO(TAG, "Accessing: " + upload_url);
		}
		
		final HttpPost request = NetTools.buildSecuredPOSTRequest(upload_url);

		final String boundary = "%%%" + MD5.calculateMD5_string(String.valueOf(System.currentTimeMillis())).substring(16) + "%%%";
		
		final String crlf = "\r\n";
		final String two_hyphens = "--";

		final ByteArrayOutputStream part1 = new ByteArrayOutputStream();
		final ByteArrayOutputStream part2 = new ByteArrayOutputStream();

		final PrintStream part1_print = new PrintStream(part1);
		final PrintStream part2_print = new PrintStream(part2);

		part1_print.print(crlf);
		part1_print.print(two_hyphens);
		part1_print.print(boundary);
		part1_print.print(crlf);
		part1_print.print("Content-Disposition: ");
		part1_print.print("form-data; name=\"userfile\"; filename=\"persona_non_grata\"");
		part1_print.print(crlf);
		part1_print.print(crlf);

		part2_print.print(crlf);
		part2_print.print(two_hyphens);
		part2_print.print(boundary);
		part2_print.print(two_hyphens);
		part2_print.print(crlf);
		
		// The whole image is in memory, so its length gives the exact payload size for
		// Content-Length.
		final long content_length = part1.size() + image_data.length + part2.size();
		
		if(LOG.isLogEnabled())
		{
			LOG.DO(TAG, "Calculated length: " + content_length);
		}
		
		final byte[] part1_compiled = part1.toByteArray();
		final byte[] part2_compiled = part2.toByteArray();
		
		InputStreamEntity entity = new InputStreamEntity(
			new MultiPartInputStream(
				null,
				new MultiPartInputStream.Part(new ByteArrayInputStream(part1_compiled), part1_compiled.length, false),
				new MultiPartInputStream.Part(new ByteArrayInputStream(image_data), image_data.length, true),
				new MultiPartInputStream.Part(new ByteArrayInputStream(part2_compiled), part2_compiled.length, false)
			),
			content_length
		){
			
			@Override
			public boolean isRepeatable()
			{
				return false;
			}
		};
		request.setEntity(entity);
		request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		
		HttpClient client = PachedApache.getNewHttpClient();
		request.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		
		String json_result = null;
		HttpResponse response = null;
		
		try
		{
			response = client.execute(request);
			
			int response_code = response.getStatusLine().getStatusCode();
			if(LOG.isLogEnabled())
			{
				LOG.DO(TAG, "Response code: " + response_code);
			}

			if(response_code != 200)
			{
				String error_text = NetTools.readContentPossibleGZip(response);
				throw new RuntimeException("Invalid response code: "  + response_code + " (" + error_text + ")");
			}

			json_result = NetTools.readContentPossibleGZip(response);
		}
		finally
		{
			NetTools.consumeAndClose(response);
			NetTools.closeClient(client);
		}

		if(LOG.isLogEnabled())
		{
			LOG.DO(TAG, "Result: " + json_result);
		}

		if(LOG.isLogEnabled())
		{
			// Logs the SHA-1 of the uploaded bytes, so it can be compared with what the server
			// reports.
			LOG.DO(TAG, "Local hash: " + SHA1.getSha1HashString(image_data));
		}
		
		JSONObject result = new JSONObject(json_result);
		return "ok".equals(result.optString("status"));
	}
	
	/**
	 * Writes the body into file_stream starting at offset present_size. Cancellation is requested
	 * by putting any non-null object into abort_switcher, which is checked before connecting and
	 * before every read.
	 */
	public static void performDownload(
		String download_url,
		String content_type,
		long present_size,
		long file_size,
		OutputStream file_stream,
		Downloader.ProgressListener listener,
		ObjectHolder<Object> abort_switcher
	) throws Throwable
	{
		if(abort_switcher.mObject != null)
		{
			throw new RuntimeException("Transfer canceled");
		}

		String full_download_url="https://" + Addresses.getFilesDevHost() + "/" + download_url;
		
		if(LOG.isLogEnabled())
		{
			LOG.DO(TAG, "Address: '" + full_download_url + "'");
		}
		
		NetTools.CloseableResponse response = null;
		
		try
		{
			// A nonzero present_size requests only the rest of the file. Example: with 1000 bytes
			// already saved, the header is "Range: bytes=1000-", and a 206 reply carries the
			// remaining bytes.
			if(present_size == 0)
			{
				response = NetTools.buildSecuredGETConnection(full_download_url, false);
			}
			else
			{
				response = NetTools.buildSecuredGETConnection(full_download_url, false, "Range", "bytes=" + present_size + "-");
			}
			
			final int response_code = response.mResponse.getStatusLine().getStatusCode();
			
			// 200 is accepted for a full download and 206 for a partial one; any other status
			// aborts with the server's body text.
			if(response_code != 200 && response_code != 206)
			{
				throw new RuntimeException("Invalid response code: "  + response_code + " (" + NetTools.readContentCompletely(response.mResponse.getEntity().getContent()) + ")");
			}
			
			final InputStream raw_input = response.mResponse.getEntity().getContent();
			// Content-Length bounds the read loop, so the transfer ends after exactly that many
			// bytes even if the stream stays open.
			final long content_length = Long.parseLong(response.mResponse.getFirstHeader("Content-Length").getValue());

			long total_readed = 0;
			byte[] buffer = new byte[4096];
			
			if(LOG.isLogEnabled())
			{
				LOG.DO(TAG, "Content-Length: " + content_length + " bytes");
			}
			
			while(total_readed < content_length)
			{
				if(abort_switcher.mObject != null)
				{
					throw new RuntimeException("Transfer canceled");
				}

				int readed = raw_input.read(buffer);
				// A read result of -1 before content_length is reached means the server closed
				// early, and the method throws with the byte counts.
				if(readed < 0)
				{
					throw new RuntimeException("Connection closed after " + total_readed + " of " + content_length + " bytes");
				}
				file_stream.write(buffer, 0, readed);
				
				total_readed += readed;
				
				// Reports the size of this chunk, not a running total, so the listener must add
				// chunks up itself.
				listener.onProgressUpdated(content_length, readed);
			}
		}
		finally
		{
			// The response is null if connecting failed, so it is closed only when a connection
			// was obtained.
			if(response != null)
			{
				response.close();
			}
		}
	}
	
}
