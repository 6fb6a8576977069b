/*
 * Dialog button listener whose only effect is to dismiss the dialog it was clicked in.
 */
package com.bridatix.asp.ui;

import android.content.DialogInterface;

final class DocListFragment$5 implements DialogInterface.OnClickListener {

    final DocListFragment fragment;

    DocListFragment$5(final DocListFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
