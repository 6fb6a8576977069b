/*
 * Lets the user choose internal memory or the SD card as the local device's save location. Clicks
 * write the choice to the device from the data model and redraw the two rows; onResume and each
 * local media-state broadcast redraw them too. The broadcast receiver is registered in onStart and
 * unregistered in onStop through the LocalBroadcastManager from the service locator. Which row is
 * enabled and activated is derived from the device's current flags each time, not kept in the
 * fragment.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;

public class SaveToFragment extends Fragment implements View.OnClickListener {
    public static final String BROADCAST_MEDIA_STATE_CHANGE = "com.bridatix.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE";
    protected static final String TAG = "mfl_SaveToFragment";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    
    /**
     * Fetched once when the fragment is constructed; every read and write below goes through this
     * object.
     */
    private final IDevice device = DataModel.getInstance().getLocalDevice();
    
    private final BroadcastReceiver mediaChangedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// refresh the save location state one second after the media state change
			Handler handler = new Handler(Looper.getMainLooper());
	        // The redraw can run after onStop or after the view is gone; setSaveLocImage checks
	        // for a missing view.
	        handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					setSaveLocImage(device.getUseInternalStorage(), device.getHasExternalStorage());					
				}
	        	
	        }, 1000);
		}
    	
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // inflate our view and return it
        return inflater.inflate(com.sec.pcw.R.layout.save_to_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        final View v = getView();

        // Both rows use the same inner layout, so each image and name is looked up inside its own
        // row.
        View internalView = v.findViewById(R.id.internal_mem);
        View externalView = v.findViewById(R.id.external_mem);

        internalView.setOnClickListener(this);
        externalView.setOnClickListener(this);

        final ImageView internalImage = (ImageView) internalView.findViewById(R.id.device_image);
        final ImageView externalImage = (ImageView) externalView.findViewById(R.id.device_image);

        final TextView internalName = (TextView) internalView.findViewById(R.id.save_loc_name);
        final TextView externalName = (TextView) externalView.findViewById(R.id.save_loc_name);

        final ASPApplication app = ServiceLocator.get(ASPApplication.class);
        final boolean isTablet = app.isTablet();
        // Tablets get a different internal-memory icon selector; the SD card icon is the same on
        // both.
        if (isTablet) {
            internalImage.setBackgroundResource(R.drawable.saveloc_internal_tab_icon_selector);
        } else {
            internalImage.setBackgroundResource(R.drawable.saveloc_internal_icon_selector);
        }
        externalImage.setBackgroundResource(R.drawable.saveloc_sdcard_icon_selector);
		internalName.setText(R.string.register_internal);
		externalName.setText(R.string.sdcard);
        
        // Registered here and removed in onStop, so broadcasts are only received while the
        // fragment is started.
        ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mediaChangedBroadcastReceiver, 
        		new IntentFilter(BROADCAST_MEDIA_STATE_CHANGE));
    }

    @Override 
    public void onStop() {
        super.onStop();
        ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mediaChangedBroadcastReceiver);
    }
    
    @Override
    public void onClick(View v) {
        // Each click on either row is logged, including a click on the row that is already active.
        AnalyticsLogger.log(this.getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
                AnalyticsLogger.AnalyticsItemCode.CHANGING_LOCATION_TO_FILE_SAVE_FROM_SETTINGSS);

        switch (v.getId()) {
            case R.id.internal_mem:
                device.setUseInternalStorage(true);
                // The redraw reads the flags back from the device rather than using the value just
                // set.
                setSaveLocImage(device.getUseInternalStorage(), device.getHasExternalStorage());
                break;
            case R.id.external_mem:
                device.setUseInternalStorage(false);
                setSaveLocImage(device.getUseInternalStorage(), device.getHasExternalStorage());
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setSaveLocImage(device.getUseInternalStorage(), device.getHasExternalStorage());
    }

    /**
     * Example: with external storage present and internal not chosen, the SD row is enabled and
     * activated. With no external storage, the SD row is disabled and the internal row activated,
     * whatever the stored choice.
     */
    private void setSaveLocImage(boolean isUseInternalStorage, boolean isExternalStorage) {
        // Without a view, as during a configuration change, nothing is drawn and the call only
        // logs.
        if(this.getView() == null ) {
            if(LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG,"INVALID STATE, no view (can occur during config change)");
            }
        } else {
            final View internal = this.getView().findViewById(R.id.internal_mem);
            final View external = this.getView().findViewById(R.id.external_mem);

            external.setEnabled(true);

            if (!isExternalStorage) {
                external.setEnabled(false);
            }

            if (!isExternalStorage || isUseInternalStorage) {
                // Just force it to be activated, so no chance it gets changed state wise
                internal.setActivated(true);
                external.setActivated(false);
            } else {
                internal.setActivated(false);
                external.setActivated(true);
            }
        }

    }
}
