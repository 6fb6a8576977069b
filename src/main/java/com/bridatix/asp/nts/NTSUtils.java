/*
 * Sends JSON requests to a remote device over the "ntcl" transport and returns the parsed reply.
 * The GET, POST, PUT and DELETE helpers turn a path into an ntcl URL with buildNtsUrl and build
 * the matching request. POST and PUT also attach a JSON body. Each helper then hands the request
 * to an executeJSONRequest overload, and every overload ends in the four-argument version. That
 * version builds a fresh client for the device's peer id, runs the request, rejects any status
 * other than 200 and then shuts the client down, so no connection state survives between calls.
 */
package com.bridatix.asp.nts;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.DefaultHttpClientHelper;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.JSONEntity;
import com.sec.pcw.util.Log;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pcloud.net.httpcomp.client.NtclDefaultHttpClient;

public class NTSUtils {
	private static final String TAG = "mfl_nts_" + NTSUtils.class.getSimpleName();
	/**
	 * Debug and verbose messages below are only built when this level is at or under the matching
	 * Log level.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

	public NTSUtils() {
	}

	public String buildNtsUrl(String path) {
		return "ntcl://host" + (path.startsWith("/") ? "" : "/") + path;
	}

	public JSONObject executeJSONGetRequest(IDevice remoteDevice, String ntsPath) throws IOException, JSONException {
		final String url = buildNtsUrl(ntsPath);
		HttpGet request = new HttpGet(url);
		return executeJSONRequest(request, remoteDevice);
	}

	/**
	 * connTimeout goes to HttpConnectionParams.setConnectionTimeout, so it is in milliseconds.
	 */
	public JSONObject executeJSONGetRequest(IDevice remoteDevice, String ntsPath, int connTimeout) throws IOException, JSONException {
		final String url = buildNtsUrl(ntsPath);
		HttpGet request = new HttpGet(url);
		return executeJSONRequest(request, remoteDevice, connTimeout);
	}

	public JSONObject executeJSONPostRequest(IDevice remoteDevice, String ntsPath, JSONObject requestPayload) throws IOException, JSONException {
		final String url = buildNtsUrl(ntsPath);
		HttpPost request = new HttpPost(url);
		// The JSON payload becomes the request body; PUT below does the same.
		request.setEntity(new JSONEntity(requestPayload));
		return executeJSONRequest(request, remoteDevice);
	}

	public JSONObject executeJSONPutRequest(IDevice remoteDevice, String ntsPath, JSONObject requestPayload) throws IOException, JSONException {
		final String url = buildNtsUrl(ntsPath);
		HttpPut request = new HttpPut(url);
		request.setEntity(new JSONEntity(requestPayload));
		return executeJSONRequest(request, remoteDevice);
	}

	public JSONObject executeJSONDeleteRequest(IDevice remoteDevice, String ntsPath) throws IOException, JSONException {
		final String url = buildNtsUrl(ntsPath);
		HttpDelete request = new HttpDelete(url);
		return executeJSONRequest(request, remoteDevice);
	}

	public JSONObject executeJSONRequest(HttpUriRequest request, IDevice remoteDevice) throws IOException, JSONException {
		// A null retry handler and a null timeout leave the client's own defaults in place.
		return executeJSONRequest(request, remoteDevice, (HttpRequestRetryHandler) null, (Integer) null);
	}

	public JSONObject executeJSONRequest(HttpUriRequest request, IDevice remoteDevice, int connectionTimeout) throws IOException, JSONException {
		return executeJSONRequest(request, remoteDevice, (HttpRequestRetryHandler) null, connectionTimeout);
	}

	public JSONObject executeJSONRequest(HttpUriRequest request, IDevice remoteDevice, HttpRequestRetryHandler retryHandler) throws IOException,
			JSONException {
		return executeJSONRequest(request, remoteDevice, retryHandler, null);
	}

	/**
	 * retryHandler and connTimeout are optional, and null keeps the client default. Returns null
	 * when the reply body is empty and the parsed object otherwise.
	 */
	public JSONObject executeJSONRequest(HttpUriRequest request, IDevice remoteDevice, HttpRequestRetryHandler retryHandler, Integer connTimeout) throws IOException, JSONException {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "Requesting " + remoteDevice.getDisplayName() + ": " + request.getURI());
		}

		JSONObject result = null;

		// A new client is made for each call and bound to the device's peer id; it is shut down in
		// the finally block, so it is never reused.
		NtclDefaultHttpClient ntcl = new NtclDefaultHttpClient(remoteDevice.getPeerId());

		HttpParams httpParameters = ntcl.getParams();
		if (connTimeout!=null) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeout);
		}

		// TODO: only add this for gzip'd requests?
		DefaultHttpClientHelper.addGzipCompressionSupport(ntcl);

		if (retryHandler != null) {
			ntcl.setHttpRequestRetryHandler(retryHandler);
		}

		try {
			HttpResponse response = ntcl.execute(request);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "Got response status line from " + remoteDevice.getDisplayName() + " for request " + request.getURI() + ": " + response.getStatusLine());
			}

			// The body is read before the status check so that a NonOkHttpResponseException can
			// carry the server's text along with the status code.
			final String remoteResult = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "Received response from " + remoteDevice.getDisplayName() + " for request " + request.getURI() + ": " + remoteResult);
			}

			int status = response.getStatusLine().getStatusCode();
			// Only 200 counts as success, so 201 or 204 also throw here.
			if (status != HttpStatus.SC_OK) {
				throw new NonOkHttpResponseException("Received non-ok status from " + remoteDevice.getDisplayName() + " for request "
						+ request.getURI() + ": " + response.getStatusLine(), status, remoteResult);
			}

			// An empty or null body yields null rather than a parse error; a non-empty body that
			// is not a JSON object throws JSONException.
			if (!StringUtils.isEmpty(remoteResult)) {
				result = new JSONObject(remoteResult);
			}
		} catch (IOException ex) {
			// The IOException is logged and rethrown unchanged, so callers still see the original
			// exception.
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "ERROR getting response from " + remoteDevice.getDisplayName() + " for request " + request.getURI());
			}
			throw ex;
		} finally {
			// This runs on success and on failure alike, releasing the connections of this one-off
			// client.
			ntcl.getConnectionManager().shutdown();
		}

		return result;
	}
}
