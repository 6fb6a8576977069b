package com.sec.pcw.service.security;

import com.sec.pcw.sg.model.AuthInfo;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The security headers of a request to the user's services: Authorization (OAuth 1.0 with the account app's token,
 * signed by {@link ItemListFormatter}) and the user id. Null without a token.
 */
public class ErrorResponder {

    public static Map<String, String> generateHeader(String method, String url, String query, String boundary, AuthInfo auth) {
        if (auth == null || auth.isEmpty()) {
            return null;
        }
        try {
            String params = "oauth_nonce=\"" + UUID.randomUUID().toString().replace("-", "") + "\",oauth_signature_method=\"HMAC-SHA1\","
                    + "oauth_timestamp=\"" + System.currentTimeMillis() / 1000 + "\",oauth_token=\"" + auth.token
                    + "\",oauth_version=\"1.0\"";
            String signature = ItemListFormatter.sign(auth.tokenSecret, ItemListFormatter.buildBaseString(method, url, query, params,
                    null));
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("Authorization", "OAuth " + params + ",oauth_signature=\"" + ItemListFormatter.encode(signature) + "\"");
            headers.put("x-osp-userId", auth.userId);
            if (boundary != null && !boundary.isEmpty()) {
                headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
            }
            return headers;
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
