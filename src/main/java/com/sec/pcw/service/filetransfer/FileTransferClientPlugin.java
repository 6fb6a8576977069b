/*
 * Runs a file transfer synchronously for a session and lets other threads read its progress or
 * stop it while it runs. fileTransfer parses the header string with one of two parsers, chosen by
 * useStaticModule, and attaches the file path. It then registers a new TransferClient in the
 * shared clientPool under session_id for the length of the transfer and removes it in finally.
 * getTransSize and stopFileTrans look the client up under the same lock, so they see a session
 * only while its transfer is in progress.
 */
package com.sec.pcw.service.filetransfer;

import com.sec.pcw.util.Logger;
import com.sec.pcw.service.transfer.DeviceTypeParser;
import com.sec.pcw.service.transfer.HeaderParser;
import com.sec.pcw.service.transfer.StackTraceHelper;
import com.sec.pcw.service.transfer.TransferClient;
import com.sec.pcw.service.transfer.TransferFile;
import com.sec.pcw.service.transfer.TransferParser;
import com.sec.pcw.service.transfer.TransferRequest;
import com.sec.pcw.service.transfer.TransferResult;

import java.util.HashMap;

public class FileTransferClientPlugin {

	private static final String TAG = FileTransferClientPlugin.class.getSimpleName();
	/**
	 * Shared across threads, and every access synchronizes on the map itself. Reusing a session id
	 * while a transfer runs replaces the entry, and whichever transfer finishes first removes the
	 * mapping.
	 */
	final static HashMap<String, TransferClient> clientPool = new HashMap<String, TransferClient>();
	
	public static String fileTransfer(String session_id, String request_headers, String filedata, boolean useStaticModule) {
		Logger.debug(TAG, "sessionId : " + session_id);
		Logger.debug(TAG, "headers   : " + request_headers);
		Logger.debug(TAG, "filePath  : " + filedata);
		TransferResult result = null;
		
		if(useStaticModule) {
			TransferClient client = new TransferClient();
			TransferRequest request = null;
			
			try {
				request = HeaderParser.parse(request_headers);
				request.getFileInfo().setFilePath(filedata);
			} catch(Exception e) {
				// Header-parse failures return error code 920023 before the client is registered,
				// so progress queries for this session get 0.
				result = new TransferResult(true, "ETC", 0, null, "920023", StackTraceHelper.getStackTrace(e));
			}
			
			if(result != null) return result.toString();
			
			try {
				// Registered just before the blocking transfer call so that getTransSize and
				// stopFileTrans can reach this client from other threads.
				synchronized(clientPool) { clientPool.put(session_id, client); }
				result = client.transfer(request);
			} catch(Exception e) {
				result = new TransferResult(true, "ETC", 0, null, "920023", StackTraceHelper.getStackTrace(e));
			} finally {
				synchronized(clientPool) { clientPool.remove(session_id); }
			}
		} else {
			TransferClient client = new TransferClient();
			DeviceTypeParser request = null;
			
			try {
				request = TransferParser.parse(request_headers);
				
				TransferFile file = new TransferFile();
				file.setFilePath(filedata);
				request.setFile(file);
			} catch(Exception e) {
				// The device-type path reports code 920060 instead, for both parse and transfer
				// failures.
				result = new TransferResult(true, "ETC", 0, null, "920060", StackTraceHelper.getStackTrace(e));
			}
			
			if(result != null) return result.toString();
			
			try {
				synchronized(clientPool) { clientPool.put(session_id, client); }
				result = client.transferDevice(request);
			} catch(Exception e) {
				result = new TransferResult(true, "ETC", 0, null, "920060", StackTraceHelper.getStackTrace(e));
			} finally {
				synchronized(clientPool) { clientPool.remove(session_id); }
			}
		}
		Logger.debug(TAG, result.toString());
		return result.toString();
	}
	
	/**
	 * Gives 0 both for a session that never started and for one that has finished.
	 */
	public static long getTransSize(String session_id) {
		TransferClient client;
		synchronized(clientPool) { client = clientPool.get(session_id); }
		return client == null ? 0 : client.getTransferredSize();
	}
	
	/**
	 * true means only that stop was called on a client still registered; it does not wait for the
	 * transfer to end.
	 */
	public static boolean stopFileTrans(String session_id) {
		TransferClient client;
		synchronized(clientPool) { client = clientPool.get(session_id); }
		boolean result = false;
		
		if(client == null) {
			result = false;
		} else {
			client.stop();
			result = true;
		}
		
		return result;
	}
}
