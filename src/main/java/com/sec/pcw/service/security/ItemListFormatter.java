package com.sec.pcw.service.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing (OAuth 1.0, HMAC-SHA1): the signature base string of a request and its signature with the token
 * secret.
 */
public class ItemListFormatter {

    static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * METHOD&amp;url&amp;params: the url without query (scheme and host in lower case), the parameters of the query
     * and of auth ("k=v&amp;..." or "k=\"v\",...") sorted, then the body when there is one.
     */
    public static String buildBaseString(String method, String url, String query, String auth, String body)
            throws UnsupportedEncodingException, URISyntaxException {
        URI uri = new URI(url);
        String base = uri.getScheme().toLowerCase(Locale.US) + "://" + uri.getHost().toLowerCase(Locale.US)
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + (uri.getRawPath() == null ? "" : uri.getRawPath());
        ArrayList<String> params = new ArrayList<String>();
        String rawQuery = uri.getRawQuery();
        for (String source : new String[] {query, rawQuery, auth}) {
            if (source == null || source.isEmpty()) {
                continue;
            }
            for (String pair : source.split("[&,]")) {
                String p = pair.trim();
                int eq = p.indexOf('=');
                if (eq > 0) {
                    String key = p.substring(0, eq);
                    String value = p.substring(eq + 1).replace("\"", "");
                    if (source == rawQuery) {
                        key = URLDecoder.decode(key, "UTF-8");
                        value = URLDecoder.decode(value, "UTF-8");
                    }
                    params.add(encode(key) + "=" + encode(value));
                }
            }
        }
        Collections.sort(params);
        StringBuilder joined = new StringBuilder();
        for (String p : params) {
            joined.append(joined.length() == 0 ? "" : "&").append(p);
        }
        String result = method.toUpperCase(Locale.US) + "&" + encode(base) + "&" + encode(joined.toString());
        return body == null || body.isEmpty() ? result : result + "&" + encode(body);
    }

    /** Base64 of HMAC-SHA1(secret&amp;, base string). */
    public static String sign(String tokenSecret, String baseString) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(tokenSecret) + "&").getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
