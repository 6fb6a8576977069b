package com.sec.pcw.service.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.bridatix.asp.TestHost;
import com.sec.pcw.server.NodeServerService;
import com.sec.pcw.service.account.AESCrypto;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SecurityAddOnTest {

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** The server has a request signed with the account's token; the service checks it as OAuth 1.0 (HMAC-SHA1). */
    @Test
    public void theSecurityHeaderCarriesAValidSignature() throws Exception {
        JSONObject headers = new JSONObject(SecurityAddOn.getSecurityHeader("POST", "https://API.example.com/v1/files?x=1", "name=a b",
                null, "tok-1", "secret/1", "user-1"));
        assertEquals("user-1", headers.getString("x-osp-userId"));

        // the service's side: the parameters of the header and the query, sorted, signed with the token secret
        String auth = headers.getString("Authorization");
        Map<String, String> params = new TreeMap<String, String>();
        params.put("x", "1");
        params.put("name", "a b");
        String signature = null;
        Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth.substring("OAuth ".length()));
        while (pair.find()) {
            if ("oauth_signature".equals(pair.group(1))) {
                signature = java.net.URLDecoder.decode(pair.group(2), "UTF-8");
            } else {
                params.put(pair.group(1), pair.group(2));
            }
        }
        assertEquals("tok-1", params.get("oauth_token"));
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(enc(p.getKey())).append('=').append(enc(p.getValue()));
        }
        String base = "POST&" + enc("https://api.example.com/v1/files") + "&" + enc(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc("secret/1") + "&").getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), signature);
    }

    /** The account app's store of the signed-in user: the app's token (its secret encrypted) and the user id. */
    public static class AccountAppProvider extends TestHost.HostProvider {
        static String secret;
        static String userId;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(uri.getPath().endsWith("/credential") ? new Object[] { "tok-1", secret } : new Object[] { userId });
            return c;
        }
    }

    /** The server asks the account app for the access token and then has it saved for its requests. */
    @Test
    public void theServerGetsTheAccountsAccessToken() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // the user signed in on this phone (the keys the account app shares with the app come from the phone's id)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        String key = AESCrypto.generateContentKey(app);
        AccountAppProvider.secret = AESCrypto.encryptAES(key, "secret/1");
        AccountAppProvider.userId = AESCrypto.encryptAES(key, "user-1");
        Robolectric.setupContentProvider(AccountAppProvider.class, "com.osp.contentprovider.ospcontentprovider");
        // the account app answers a token request of an app
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent request) {
                context.sendBroadcast(new Intent("com.osp.ACCESSTOKEN.RESPONSE").putExtra("APPID", request.getStringExtra("APPID")));
            }
        }, new IntentFilter("com.osp.EXTERNAL.ACCESSTOKEN"));
        Robolectric.buildService(NodeServerService.class).create();
        assertEquals("ERROR", SecurityAddOn.getSavedAccessToken());

        // the server's call waits for the answer on its own thread
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                SecurityAddOn.requestAccessToken();
            }
        });
        server.start();
        for (int i = 0; i < 600 && server.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            server.join(50);
        }

        JSONObject token = new JSONObject(SecurityAddOn.getSavedAccessToken());
        assertEquals("tok-1", token.getString("token"));
        assertEquals("secret/1", token.getString("tokenSecret"));
        assertEquals("user-1", token.getString("userID"));
    }
}
