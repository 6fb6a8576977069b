package com.sec.pcw.service.security;

import android.content.Context;

import com.sec.pcw.sg.model.AppInfo;
import com.sec.pcw.sg.model.AuthInfo;
import com.sec.pcw.sg.securityframework.AccountAppFacade;

/**
 * The device server's client of the account app: asks it for this app's access token and keeps it (encrypted) in
 * the app's preferences. The id and secret this app is registered under with the account service are not in the
 * sources: the placeholders below stand for them, and the account app answers them with a failure.
 */
public class AccountAppManager extends AccountAppFacade {
    static final String APP_ID = "YOUR_ACCOUNT_APP_ID";
    static final String APP_SECRET = "YOUR_ACCOUNT_APP_SECRET";

    public AccountAppManager(Context context) {
        super(context, new AppInfo(APP_ID, APP_SECRET, "server"));
    }

    public AuthInfo getSavedAuthInfo() {
        return loadSavedAuthInfo();
    }

    /** The token the account app last gave (empty when none). */
    public static AuthInfo loadAccessToken(Context context) {
        return new AccountAppManager(context).loadSavedAuthInfo();
    }
}
