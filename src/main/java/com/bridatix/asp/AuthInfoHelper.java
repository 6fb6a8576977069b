/*
 * Gathers the credentials and SIM facts that server calls need into one AuthInfo, cached in a
 * process-wide singleton. getAuthInfo builds a fresh AuthInfo from the app's GUID, the first
 * Samsung account's name and cached token, and the SIM's operator and country, then replaces the
 * cache with it. Every getter reads the instance that the last getAuthInfo stored. isChina
 * classifies that cached country code against a fixed list.
 */
package com.bridatix.asp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sec.pcw.hybrid.model.AuthInfo;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The signed-in Samsung account's credentials for the servers the app talks to (NTS, hub,
 * support pages). getAuthInfo() reads them afresh from the account on the device and the app's own
 * GUID; the getters answer from the last read. Nothing here signs anyone in.
 */
public class AuthInfoHelper {
   private static final String TAG = "mfl_AuthInfoHelper";

   /** Account type of the Samsung account app. */
   public static final String ACCOUNT_TYPE = "com.osp.app.signin";

   /**
    * Three-letter codes, matched exactly and case-sensitively against getCountryCode in isChina.
    */
   private static final String[] CHINA_COUNTRY_CODES = {"CHN", "CHU", "CHM", "CTC", "CHZ"};

   private static AuthInfoHelper sInstance;

   /**
    * Starts as an AuthInfo with nothing set, so getters called before the first getAuthInfo return
    * the builder's defaults rather than throwing a NullPointerException.
    */
   private AuthInfo authInfo = new AuthInfo.Builder().build();

   public static synchronized AuthInfoHelper getInstance() {
      if (sInstance == null) {
         sInstance = new AuthInfoHelper();
      }
      return sInstance;
   }

   public synchronized AuthInfo getAuthInfo() {
      ASPApplication app = ServiceLocator.get(ASPApplication.class);
      AuthInfo.Builder builder = new AuthInfo.Builder();
      // If ASPApplication is not bound in ServiceLocator, an AuthInfo with no fields set replaces
      // the cache.
      if (app != null) {
         builder.userID = app.getGUID();
         try {
            AccountManager am = AccountManager.get(app);
            Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length > 0) {
               // Only the first account of the type is used; peekAuthToken returns a token
               // AccountManager already has cached, or null, and never prompts the user.
               builder.emailID = accounts[0].name;
               builder.token = am.peekAuthToken(accounts[0], ACCOUNT_TYPE);
            }
         } catch (SecurityException e) {
            // Without account permission, the email and token stay unset, but the GUID and SIM
            // fields are still filled.
            Log.w(TAG, "::getAuthInfo: no access to accounts", e);
         }
         TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
         String operator = tm != null ? tm.getSimOperator() : null;
         // The first three digits of the SIM operator code are the mobile country code, e.g.
         // "45005" gives 450; a shorter or missing string leaves mcc at the builder's default.
         if (operator != null && operator.length() >= 3) {
            builder.mcc = Integer.parseInt(operator.substring(0, 3));
         }
         String iso = tm != null ? tm.getSimCountryIso() : null;
         if (StringUtils.isNotEmpty(iso)) {
            try {
               // Turns the SIM's two-letter ISO country into the three-letter form that isChina
               // compares, e.g. "cn" gives "CHN"; when no three-letter code exists, the two-letter
               // code is kept in upper case.
               builder.cc = new Locale("", iso).getISO3Country();
            } catch (MissingResourceException e) {
               builder.cc = iso.toUpperCase(Locale.US);
            }
         }
      }
      authInfo = builder.build();
      return authInfo;
   }

   public String getGuid() {
      return authInfo.getUserID();
   }

   public String getToken() {
      return authInfo.getToken();
   }

   public String getEmailID() {
      return authInfo.getUserEmail();
   }

   /**
    * Returns the same value as getEmailID, the name of the first Samsung account at the last read.
    */
   public String getSamsungAccount() {
      return getEmailID();
   }

   public int getMcc() {
      return authInfo.getMcc();
   }

   public String getCountryCode() {
      return authInfo.getCc();
   }

   public String getServerUrl() {
      return authInfo.getServerUrl();
   }

   public boolean isChina() {
      // A null code, e.g. before any read or when the SIM gave no country, matches nothing and
      // gives false.
      String cc = getCountryCode();
      for (String code : CHINA_COUNTRY_CODES) {
         if (code.equals(cc)) {
            return true;
         }
      }
      return false;
   }
}
