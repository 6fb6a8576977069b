package pcloud.net.http.client;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

import pcloud.net.httpcomp.client.NtclDefaultHttpClient;

/**
 * 
 * NTCL HTTP client for "ntcl://peerId/..." URLs (the peer is the URL's host) whose every request
 * carries the device access token it was made with.
 *
 */
public class SecureHttpClient extends NtclDefaultHttpClient {

	public static final String ACCESS_TOKEN_HEADER = "accessToken";

	public SecureHttpClient(final String accessToken) {
		super(null);
		addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				if (accessToken != null) {
					request.setHeader(ACCESS_TOKEN_HEADER, accessToken);
				}
			}
		});
	}
}
