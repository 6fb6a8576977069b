package com.sec.pcw.common;

import android.accounts.Account;

/**
 * The vendor account (type com.osp.app.signin) the uploader keeps; a sign-out drops it.
 */
public class SamsungAccount {
	public static Account account;
}
