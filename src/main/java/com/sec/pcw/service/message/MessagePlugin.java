/*
 * Static helpers that hand a message either to SMS through SmsSender or to an email app through a
 * send intent started from the running NodeServerService; each returns 0 when its work throws.
 */
package com.sec.pcw.service.message;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sec.pcw.server.NodeServerService;

import java.util.List;

public class MessagePlugin {
	static String result = null;

	public static int sendSmsMessage(String phoneNumber, String message){
		int ret=0;
		try {
			SmsSender sender = new SmsSender();
			// The result is whatever SmsSender.send returns; 0 is kept only if construction or
			// sending throws.
			ret = sender.send(phoneNumber, message);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static int sendEmail(String message){
		int ret=0;
		try {
			
			Intent i = new Intent(Intent.ACTION_SEND);
			// NEW_TASK is needed because the activity is started from a Service context, not from
			// an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setType("text/plain");
			PackageManager pm = NodeServerService.getInstance().getPackageManager();
			List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
			ResolveInfo best = null;
			// prefer the last Gmail activity found
			for (ResolveInfo info : matches)
				if (info.activityInfo.packageName.endsWith(".gm")
						|| info.activityInfo.name.toLowerCase().contains("gmail"))
					best = info;
			// With no matching activity the intent stays implicit, so the system picks the
			// handler.
			if (best != null)
				i.setClassName(best.activityInfo.packageName, best.activityInfo.name);
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {"hello@support.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, "subject");
			i.putExtra(Intent.EXTRA_TEXT, message);
			NodeServerService.getInstance().startActivity(i);
			// 1 only means startActivity did not throw, not that the mail was sent.
			ret = 1;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
}
