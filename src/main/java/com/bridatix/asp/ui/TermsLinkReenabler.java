package com.bridatix.asp.ui;

/**
 * Single-shot runnable that reenables the terms and conditions link in the
 * SugarSync signup activity.
 */
final class TermsLinkReenabler implements Runnable {
    private final StorageServiceSignUpActivity activity;

    TermsLinkReenabler(StorageServiceSignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs about 500 ms after the link tap. It holds the activity until then.
        if (activity.termsText != null) {
            activity.termsText.setEnabled(true);
        }
    }
}
