/*
 * Captures uncaught exceptions and posts a crash report over HTTP before handing the exception on.
 * register installs the instance as the default handler and keeps the previous one.
 * uncaughtException starts a new thread that calls log and then the previous handler. getCrashLog
 * builds the body as key=value lines plus a block of logcat output from readLogs. The version and
 * account helpers substitute defaults when their sources are empty.
 */
package com.bridatix.asp.util;

import android.os.Build;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * If the Android app crashes, attempt to log the event.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {

	/**
	 * Field names used in the key=value report body; getCrashLog writes nine of them (product,
	 * username, version, device model, system version, device id, description, device date and
	 * extra).
	 */
	protected static final String kImsi = "mfl4";
	protected static final String kPhonenumber = "mfl3";
	protected static final String kUsername = "mfl2";
	protected static final String kPath = "mfl5";
	protected static final String kVersion = "mfl1";
	protected static final String kProduct = "mfl0"; // this is product, ASP
	protected static final String kEntitledField = "mfli1";
	protected static final String kBashExists = "mfl15";
	protected static final String kDeviceId = "mfl10"; // device id
	protected static final String kSystemName = "mfl8";
	protected static final String ksystemVersion = "mfl9";
	protected static final String kDeviceDate = "mfli3";
	protected static final String kDeviceModel = "mfl7";
	protected static final String kDeviceName = "mfl6";
	protected static final String kExtra = "mfl12";
	protected static final String kDescription = "mfl11";
	protected static final String kBuildDate = "mfli2";
	protected static final String kPlistModified = "mfl14";
	protected static final String kItunesData = "mfl13";
	protected static final String kDeviceToken = "mfl17";
	protected static final String kPlistModifiedKey = "mfl16";
	private static final String LOG_SERVER = "https://crashlogs.example/infoasp.php";

	/**
	 * Handler that was installed before register ran; uncaughtException passes each exception to
	 * it after logging.
	 */
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;

	/**
	 * Max number of lines of logcat text to send.
	 */
	private static int maxLogLines = 2000;

	/**
	 * Saves the current default handler before replacing it, so the chain to it is kept.
	 */
	public void register() {
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Posts a crash report only when AspLogLevels.SAVE_LOG_ON_CRASH is set. The body comes from
	 * getCrashLog with no filter, so it holds at most the last 2000 logcat lines. The x-src header
	 * carries the version and account id joined by "_". Any Throwable is caught and logged, so
	 * reporting never throws into the crash path.
	 */
	public final void log(Throwable throwable) {
		if (AspLogLevels.SAVE_LOG_ON_CRASH) {
			HttpPost httppost = new HttpPost(LOG_SERVER);
			try {
				String log = getCrashLog(throwable,null);

				ASPApplication app = ServiceLocator.get(ASPApplication.class);
				String version = app.getVersion();
				// An empty version becomes "1.5", and spaces are then replaced, so "2.0 beta" is
				// sent as "2.0_beta".
				if (StringUtils.isEmpty(version)) {
					version = "1.5";
				}
				// Replace ' ' with '_'
				version = version.replace(' ', '_');

				//set source header
				httppost.setHeader("x-src", version + "_" + getSamsungId());

				//set the log contents as the post body
				httppost.setEntity(new StringEntity(log));

				//post the crash log to the backend and disconnect
				HttpClient httpclient = new DefaultHttpClient();
				try {
					httpclient.execute(httppost);
				} finally {
					// Shuts down the client's connections even when execute throws.
					httpclient.getConnectionManager().shutdown();
				}
			} catch (Throwable t) {
				Log.e("mfl_CrashLogger", "::log:failed to record crash: " + t.getMessage());
			}
		}
	}

	/**
	 * Assembles the report: a leading f=1 line, then product, user, version, system version and
	 * device id fields, and then the exception message, timestamp and stack trace only when
	 * throwable is non-null. appendField skips empty values, so the device model line, passed "",
	 * never appears. The logcat block is always appended, even when empty.
	 */
	public static String getCrashLog(Throwable throwable,String filterClause) {

		StringBuilder sb = new StringBuilder();

		appendField(sb, "f", "1");

		String product = "ASP";
		String version = ServiceLocator.get(ASPApplication.class).getVersion();
		if (StringUtils.isEmpty(version)) {
			version = "1.5";
		}
		// Replace ' ' with '_'
		version = version.replace(' ', '_');

		//product should be ASP
		appendField(sb, kProduct, product);

		//username - version_samsungId
		appendField(sb, kUsername, version + "_" + getSamsungId());

		//version - version
		appendField(sb, kVersion, version);

		//model - set to ""
		appendField(sb, kDeviceModel, "");

		//system version - android release (1.6, 2.0, etc)
		appendField(sb, ksystemVersion, Build.VERSION.RELEASE);

		//device id - display name of the local device
		appendField(sb, kDeviceId, getDeviceAlias());

		// check for exception
		if (throwable != null) {
			String message = throwable.getMessage();
			String stackTrace = ExceptionUtils.getStackTrace(throwable);

			//description - exception message
			appendField(sb, kDescription, message);

			//device date - timestamp
			appendField(sb, kDeviceDate, String.valueOf(System.currentTimeMillis()));

			//extra - stack trace
			appendField(sb, kExtra, stackTrace);
		}

		sb.append("\n\nSTART LOGCAT:\n-----------------------------------------");
		sb.append(readLogs(filterClause));
		sb.append("\n\n-----------------------------------------\nEND LOGCAT\n\n\n\n\n\n\n\n\n");

		return sb.toString();
	}

	/**
	 * Returns the local device's display name, or "" when the data model, the device or the name
	 * is missing.
	 */
	private static String getDeviceAlias() {
		String alias = "";
		IDataModel dataModel = DataModel.getInstance();
		if (dataModel != null) {
			IDevice localDevice = dataModel.getLocalDevice();
			if (localDevice != null) {
				alias = localDevice.getDisplayName();
			}
			if (StringUtils.isEmpty(alias)) {
				alias = "";
			}

		}
		return alias;
	}

	/**
	 * Looks up the account id through AuthInfoHelper; an exception or a null result gives "".
	 */
	private static String getSamsungId() {
		String samsungId = "";
		try {
			samsungId = ServiceLocator.get(AuthInfoHelper.class).getSamsungAccount();
		}
		catch (Exception e) {
		}
		if (samsungId == null)
			samsungId = "";
		return samsungId;
	}

	/**
	 * Writes key=value followed by a newline, but only when both key and value are non-empty; null
	 * counts as empty.
	 */
	private static void appendField(StringBuilder sb, String key, String value) {
		if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
			sb.append(key).append("=").append(value).append("\n");
		}
	}

	/**
	 * Dumps the logcat buffer with -d, so the process exits after printing instead of following
	 * new lines. Without a filter, -t limits output to the last 2000 lines. With a filter, the
	 * whole buffer is read and the first 2000 lines containing the filter text are kept. Failures
	 * are ignored, so the result may be partial or empty.
	 */
	private static String readLogs(String filterClause) {
		StringBuilder sb = new StringBuilder();
		Process logcatProcess = null;
		BufferedReader reader = null;
		try {
			int maxLines = maxLogLines;

			String command = "logcat -v threadtime -d";

			if (filterClause == null) {
				// limit with -t only when not filtering
				command += (" -t " + maxLines);
			}

			logcatProcess = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

			String line = null;
			boolean doFilter = filterClause != null;
			// maxLines drops only when a line is kept, so with a filter, skipped lines do not
			// count toward the 2000-line cap.
			while ((0 < maxLines) && ((line = reader.readLine()) != null)) {
				if (!doFilter || line.contains(filterClause)) {
					sb.append(line).append("\n");

					maxLines--;
				}
			}

		} catch (Exception e) {
			//ignore failures
		} finally {
			IOUtils.closeQuietly(reader);

			if (logcatProcess != null) {
				try {
					logcatProcess.destroy();
				} catch (Exception e) {
					//ignore failures
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Logging runs on a new thread, and the previous handler is called only after log returns, so
	 * the report is attempted before the exception moves on. This method itself returns as soon as
	 * the thread starts.
	 */
	public void uncaughtException(final Thread thread,
			final Throwable exception) {

		// log in a separate thread, then pass on to the previous handler
		Thread crashThread = new Thread(new Runnable() {
			public void run() {
				log(exception);
				if (defaultUncaughtExceptionHandler != null) {
					defaultUncaughtExceptionHandler.uncaughtException(thread, exception);
				}
			}
		});
		crashThread.start();
	}

}
