package com.sec.pcw.sva.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.sec.pcw.sg.model.ShareTarget;
import com.sec.pcw.sva.ShareSourceList;
import com.sec.pcw.sva.service.ShareViaAgentService;
import com.sec.pcw.sva.service.ShareWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks where to share files with a service provider's app: started with the files (extra
 * shareSourceList) and the app's package (extra spname), it lists the app's share targets in a
 * dialog; the chosen one gets the files through ShareViaAgentService. When the app offers none, the
 * user is asked to register and the app is opened.
 */
public class ShareViaAgentActivity extends Activity {
    final Handler handler = new Handler();
    ShareManager shareManager;
    String spName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spName = getIntent().getStringExtra("spname");
        ShareSourceList sources = getIntent().getParcelableExtra("shareSourceList");
        shareManager = new ShareManager(this, sources, spName);

        List<ShareTarget> targets = shareManager.getTargets();
        if (targets.isEmpty()) {
            handler.post(new RegisterRequestRunnable(this));
        } else {
            TargetAdapter adapter = new TargetAdapter(this, this, targets, getLayoutInflater());
            handler.post(new ShowTargetDialogRunnable(this, adapter, new TargetClickListener(this, adapter),
                    new CancelFinishListener(this)));
        }
    }

    final void closeDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    final void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** The share of the given files with the app of package spName. */
    static final class ShareManager {
        private final Context context;
        private final ShareSourceList sources;
        private final String spName;

        ShareManager(Context context, ShareSourceList sources, String spName) {
            this.context = context;
            this.sources = sources;
            this.spName = spName;
        }

        /** The app's activities that take these files, in the order Android lists them. */
        List<ShareTarget> getTargets() {
            List<ShareTarget> targets = new ArrayList<ShareTarget>();
            if (sources == null || sources.getSources().isEmpty() || spName == null) {
                return targets;
            }
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> found = pm.queryIntentActivities(ShareWorker.shareIntent(spName, sources.getSources()), 0);
            for (int i = 0; i < found.size(); i++) {
                targets.add(new ShareTarget(i, String.valueOf(found.get(i).loadLabel(pm))));
            }
            return targets;
        }

        void share(int id, String spName, String name) {
            Intent start = new Intent(context, ShareViaAgentService.class);
            start.putExtra("shareSourceList", sources);
            start.putExtra("spname", spName);
            start.putExtra("displaySpName", name);
            start.putExtra("fullType", id);
            context.startService(start);
        }

        /** Opens the app, where the user signs in; fails when it is not installed. */
        void startRegistration() {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(spName);
            if (launch == null) {
                throw new IllegalStateException("no app " + spName);
            }
            context.startActivity(launch);
        }
    }
}
