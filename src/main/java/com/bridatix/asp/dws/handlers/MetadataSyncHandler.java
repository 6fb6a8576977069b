/*
 * Runs JSON metadata-sync commands posted by a client. handle accepts only POST, stores the
 * content resolver, the local device id and the calling device id in instance fields, and parses
 * the body as JSON. executeCommand then picks a SyncCommand by its "Command" value, retries it
 * while the data is stale and wraps the result in a JSON entity. Parse and protocol errors become
 * a 400 whose plain-text body names the cause and echoes the request.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.StaleDataException;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.ui.JSONEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataSyncHandler implements HttpRequestHandler {
	private final static String LOG_TAG = "mfl_" + MetadataSyncHandler.class.getSimpleName();

	/**
	 * Implementations receive the parsed request plus the values handle stores; a
	 * StaleDataException they throw makes executeCommand try again.
	 */
	public static interface SyncCommand {
		public JSONObject execute(JSONObject jRequest, ContentResolver cr, int deviceTypeId, int deviceId) throws SyncProtocolException;
	}

	/**
	 * handle sets these on every request before executeCommand reads them, so they carry state
	 * between the two calls.
	 */
	private ContentResolver contentResolver;
	private int deviceTypeId;
	private int deviceId;

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		if (!method.equals("POST")) {
			throw new MethodNotSupportedException(method + " method not supported");
		}

		contentResolver = ServiceLocator.get(ASPApplication.class).getContentResolver();
		// deviceTypeId is taken from the local device's id.
		deviceTypeId = DataModel.getInstance().getLocalDevice().getId();

		final Device device = (Device) context.getAttribute("MFL_ATTR_DEVICE");
		// 0 stands for a context with no device attribute.
		deviceId = 0;
		if (device != null) {
			deviceId = device.getId();
		}

		String error = null;
		// A request without a body leaves the response as it is, with no error set.
		if (request instanceof HttpEntityEnclosingRequest) {
			final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

			// The body is decoded as UTF-8 before JSON parsing.
			final String entityString = EntityUtils.toString(entity, "UTF-8");
			try {
				final JSONObject jReq = new JSONObject(entityString);

				response.setEntity(executeCommand(jReq));

			} catch (JSONException e) {
				error = "Failed to parse request entity as JSON.\n" + "Request Entity: " + entityString;
			} catch (SyncProtocolException e) {
				error = "Failed to process sync protocol request.\n" + "Error: " + e.getLocalizedMessage() + "\nRequest Entity: " + entityString;
			}

		}

		if (error != null) {
			android.util.Log.e(LOG_TAG, error);
			response.setEntity(new StringEntity(error));
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		}

	}

	private HttpEntity executeCommand(JSONObject jReq) throws SyncProtocolException {

		String command;
		try {
			// A missing field becomes a protocol error, which handle answers with 400.
			command = jReq.getString("Command");
		} catch (JSONException e) {
			throw new SyncProtocolException("The request is missing the \"Command\" field.");
		}

		final SyncCommand cmd;
		// Only "Info" and "Sync" are recognised, and the comparison is case-sensitive.
		if (command.equals("Info")) {
			cmd = new InfoCommand();
		} else if (command.equals("Sync")) {
			cmd = new SyncDataCommand();
		} else {
			throw new SyncProtocolException("Unknown command: " + command);
		}

		boolean retry = true;
		JSONObject jResponse = null;

		// Up to five attempts: each StaleDataException starts another one, and if the fifth also
		// fails, retry is still true and the request ends in 400.
		for (int retryCount = 0; retry && retryCount < 5; retryCount++) {
			retry = false;
			try {
				jResponse = cmd.execute(jReq, contentResolver, deviceTypeId, deviceId);
			} catch (StaleDataException ignored) {
				retry = true;
			}
		}
		if (retry) {
			throw new SyncProtocolException("The command could not be completed because the data kept changing.");
		}
		HttpEntity entity;
		try {
			entity = new JSONEntity(jResponse);
		} catch (UnsupportedEncodingException e) {
			// A failure to build the entity is not a protocol error and escapes handle unchecked.
			throw new RuntimeException("Trouble constructing the response entity");
		}

		return entity;
	}

	@SuppressWarnings("UnusedDeclaration")
	public static class SyncProtocolException extends Exception {
		private static final long serialVersionUID = -4408212037181604359L;

		public SyncProtocolException(String message) {
			super(message);
		}
	}
}
