package com.bridatix.asp.ui;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Checks the email address typed on the sign-up screen: first its domain part, then the whole
 * address.
 */
public class ValidateEmailAddressHelper {

    /** Dot-separated labels of letters, digits and inner hyphens, ending in a top-level domain of letters. */
    private static final Pattern DOMAIN = Pattern.compile("([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    public boolean isValidDomain(String domain) {
        return domain != null && DOMAIN.matcher(domain).matches();
    }

    public boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
