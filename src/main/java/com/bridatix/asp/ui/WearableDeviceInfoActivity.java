/*
 * Shows a wearable device's status: whether it is connected over Bluetooth, used versus total
 * memory as text and a circle gauge, and battery percent. onCreate picks a tablet dialog layout or
 * a phone action-bar layout and looks up the device by the id in the launching intent. Every
 * onResume calls reload, which hides the data sections, clears the refresh flag, shows a loading
 * overlay and starts a GetAspDeviceInfoTaskFragment. The task reports back through
 * onAsyncTaskStateChanged to handleWearableInfo, which fills the views, shows the sections and
 * hides the overlay. The shown values and section flags are kept in fields so they can be saved to
 * and restored from the instance-state bundle.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implements AsyncTaskWatcher so the started task fragment can report its state changes back to
 * this activity.
 */
public class WearableDeviceInfoActivity extends PasswordCheckActivity implements AsyncTaskWatcher {
	private static final String TAG = "mfl_WearableDeviceInfoActivity";
	
	/**
	 * Intent extra holding the int id of the device to show; when the extra is absent, id 0 is
	 * looked up.
	 */
	public static final String DEVICE_KEY = "SL_WEARABLE_DEVICE_INFO_KEY";
	/**
	 * Stays null when the data model has no device for the id; a refresh then goes straight to the
	 * error dialog.
	 */
	private IDevice device = null;

	/**
	 * Set true by handleWearableInfo on success or failure, and cleared by reload; the loading
	 * overlay is hidden only while it is true.
	 */
	private boolean isWearableDeviceInfoRefreshed;

	private static final String SIZE_SECTION = "size_section";
	private boolean isSizeSectionOn;
	private static final String NETWORK_MODE_SECTION = "network_mode_section";
	/**
	 * Holds a drawable resource id for the network icon, or 0 for no icon.
	 */
	private int mNetworkMode = 0;
	private static final String MEMORY_USED_SECTION = "memory_used_section";
	private static final String MEMORY_TOTAL_SECTION = "memory_total_section";
	private long mMemoryUsed = 0;
	private long mMemoryTotal = 0;

	private static final String BATTERY_LEVEL_SECTION = "battery_level_section";
	/**
	 * Key for the battery section's on/off flag, kept apart from the key of the battery value
	 * itself.
	 */
	private static final String BATTERY_LEVEL_SECTION_ON = "batter_level_section_on";
	private boolean isBatteryLevelSectionOn;
	/**
	 * -1 until a level is known; it is also the value used when the result has no batteryLevel.
	 */
	private int mBatteryLevel = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // OR sets this flag's bits in the window's private flags. The block runs only when
            // the platform constant was resolved to a non-null value.
            lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
            getWindow().setAttributes(lp);
        }

        // On tablets the screen behaves as a dialog: a touch outside closes it and there is no
        // title bar.
        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			setFinishOnTouchOutside(true);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.gear_device_info_dialog_layout);
        } else {
            setContentView(R.layout.gear_device_info);
        }
        
        final IDataModel datamodel = DataModel.getInstance();
        
        // Resolves the device from the shared data model; a missing extra gives id 0.
        device = datamodel.getDeviceById(getIntent().getIntExtra(DEVICE_KEY, 0));
        
        final ActionBar actionBar = getActionBar();
    	
        // Tablets get their own title text and Refresh/OK buttons, while phones use the action bar
        // title and the options menu.
        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			final TextView title = (TextView) findViewById(R.id.title_text);
			if (device != null) {
				title.setText(device.getDisplayName());
			}

			final Button refreshButton = (Button) findViewById(R.id.refresh_button);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Log.d(TAG, "::onCreate()::refreshButton-onClick() called");
					WearableDeviceInfoActivity.this.reload();
				}
			});
			
			final Button okButton = (Button) findViewById(R.id.ok_button);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					WearableDeviceInfoActivity.this.finish();
				}
			});
       	} else {
    		if (device != null) {
    			setTitle(device.getDisplayName());
    		}

    		// Finds the framework action bar title view by resource name and marks it selected, so
    		// a marquee-ellipsized long device name can scroll.
    		final int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
    		final TextView actionBarTitleTv = (TextView)findViewById(title_id);
    		actionBarTitleTv.setSelected(true);

            actionBar.setDisplayHomeAsUpEnabled(true);//for press back actionBar
            UiUtils.setMarginLeftUpIcon(this);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        
        final Resources res = getResources();
        final int diameter = res.getDimensionPixelSize(R.dimen.device_info_circle_diameter);
        final int stroke = res.getDimensionPixelSize(R.dimen.device_info_circle_stroke_width);
        
        final CircleCapacityView circle = (CircleCapacityView)findViewById(R.id.wearable_capacity_circle);
        final int color = res.getColor(R.color.music_color);
        // The circle gauge is sized and colored once here; later calls only pass it used and total
        // values.
        circle.initialize(diameter, stroke, color);
        
        // restore saved state after an orientation change
        if (savedInstanceState != null) {
        	// Restoring runs last because it writes into the views and circle set up above.
        	restoreStateOnOrientationChange(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
       super.onResume();

        Log.d(TAG, "::onResume()::reload() called");
        // Data is fetched again on every resume, including right after a restore.
        reload();
    }
    
    // saves device info on orientation change
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
		// save which sections are turned on
		outState.putBoolean(SIZE_SECTION, isSizeSectionOn);
        outState.putBoolean(BATTERY_LEVEL_SECTION_ON, isBatteryLevelSectionOn);

		// save settings to bundle
		outState.putInt(NETWORK_MODE_SECTION, mNetworkMode);			
		outState.putInt(BATTERY_LEVEL_SECTION, mBatteryLevel);			
		outState.putLong(MEMORY_USED_SECTION, mMemoryUsed);
		outState.putLong(MEMORY_TOTAL_SECTION, mMemoryTotal);	
		
		// The same string literal is the key read back in restoreStateOnOrientationChange.
		outState.putBoolean("isWearableDeviceInfoRefreshed", isWearableDeviceInfoRefreshed);
    }
    
    // gets device info on orientation change
    private void restoreStateOnOrientationChange(final Bundle b) {

    	// if the size section was turned on, restore its values
    	isSizeSectionOn = b.getBoolean(SIZE_SECTION);
    	// Redraws the size section from saved values; the device icon is the normal image when the
    	// device is present and the dimmed one otherwise.
    	if (isSizeSectionOn) {
            // see which icon we need to add
            final int status;
            if (device.isPresence()) {
                status = R.drawable.pop_device_gear3_nor;
            } else {
                status = R.drawable.pop_device_gear3_dim;
            }
            final ImageView deviceType = (ImageView)findViewById(R.id.wearable_device_type);
            deviceType.setImageResource(status);
			
    		final ImageView deviceNetwork = (ImageView)findViewById(R.id.wearable_device_network);
    		mNetworkMode = b.getInt(NETWORK_MODE_SECTION);
    		// The saved value is a drawable id or 0, and 0 leaves the network icon empty.
    		deviceNetwork.setImageResource(mNetworkMode);
    		
            final TextView tvDeviceCap = (TextView)findViewById(R.id.wearable_device_capacity);
            mMemoryUsed = b.getLong(MEMORY_USED_SECTION);
            mMemoryTotal = b.getLong(MEMORY_TOTAL_SECTION);
            
            final String usedString = UiUtils.formatShortFileSize(this, mMemoryUsed);
            final String totalString = UiUtils.formatShortFileSize(this, mMemoryTotal);
            
            // Example: "1.2 GB" and "4 GB" give "1.2 GB/4 GB"; the first span covers characters 0
            // to 6, the second 6 to 11, so the slash takes the total's style.
            final String combined = String.format("%s/%s", usedString, totalString);
            final SpannableString combinedText = new SpannableString(combined);
            combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_used_capacity_text), 0, usedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_capacity_text), usedString.length(), combined.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		
            tvDeviceCap.setText(combinedText);
            tvDeviceCap.setSelected(true);
            
            final CircleCapacityView circle = (CircleCapacityView)findViewById(R.id.wearable_capacity_circle);
            circle.setValues(mMemoryUsed, mMemoryTotal);
            turnOnSizeSection();
		}
    	
    	isBatteryLevelSectionOn = b.getBoolean(BATTERY_LEVEL_SECTION_ON);
    	if (isBatteryLevelSectionOn) {
    		// The battery value is read only when its section was on; otherwise the field keeps
    		// its current value.
    		mBatteryLevel = b.getInt(BATTERY_LEVEL_SECTION);
    		
    		final TextView tvBatteryLevel = (TextView)findViewById(R.id.wearable_battery_string_value);
    		final ProgressBar batteryLevelProgress = (ProgressBar)findViewById(R.id.battery_level_progress);
    		
    		tvBatteryLevel.setText(mBatteryLevel + "%");
    		batteryLevelProgress.setProgress(mBatteryLevel);
            turnOnBatteryLevel();
		}
    	
    	isWearableDeviceInfoRefreshed = b.getBoolean("isWearableDeviceInfoRefreshed");
    	// When the fetch had not finished before the state was saved, the loading overlay is shown
    	// again.
    	if (!checkIfAllRefreshesAreComplete()) {
            showLoading();
        }
    }

    /**
     * Sections are hidden and the flag cleared before the fetch starts, so old values are not
     * visible while loading and only this fetch's result can clear the overlay.
     */
    private void reload() {
        // clean the view before loading
        turnOffAllViewSections();
        resetRefreshFlags();
        showLoading();

        refreshWearableDeviceInfo();
    }   
    
    private void refreshWearableDeviceInfo() {
    	// Without a device no task is started, and the null result leads to the error dialog.
    	if (device == null) {
    		handleWearableInfo(null, null);
    		return;
    	}
    	final GetAspDeviceInfoTaskFragment wearableDeviceInfoTask = new GetAspDeviceInfoTaskFragment();
        final Bundle args = new Bundle();
        // The task reads the device id from the "DEVICE_ID" argument and is registered under the
        // "wearableDeviceInfoTask" tag.
        args.putInt("DEVICE_ID", device.getId());
        wearableDeviceInfoTask.setArguments(args);
        wearableDeviceInfoTask.start(this, "wearableDeviceInfoTask");
    }
    
    private void handleWearableInfo(final JSONObject result, final Exception error) {
        // The same generic message is used for every failure; the error argument does not change
        // it.
        int errorString = R.string.device_info_failed_general;  // Generic error message/translation
        
		try {
			if (result == null) {
	            ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), errorString, (Object[])null);
	        } else {
	        	// A result without networkStatus leaves both sections hidden but still ends the
	        	// loading state below.
	        	if (result.has("networkStatus")) {
	        		updateDeviceNetwork(result);
	        		updateDeviceCapacity(result);
	        		updateDeviceBatteryLevel(result);
	        		turnOnSizeSection();
	        		turnOnBatteryLevel();
	        	}
	        }
		} catch (Exception e) {
            ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), errorString, (Object[])null);
		}
		
		// Set even after an error, so the loading overlay is always hidden once a result arrives.
		isWearableDeviceInfoRefreshed = true;
        checkIfAllRefreshesAreComplete();
    }
    
    private void updateDeviceNetwork(final JSONObject result) {
        // see which icon we need to add
        final int status = R.drawable.pop_device_gear3_nor;
        final ImageView deviceType = (ImageView)findViewById(R.id.wearable_device_type);
        deviceType.setImageResource(status);

        int networkMode = 0;

        try {
        	// only a Bluetooth connection gets a network icon
        	if (StringUtils.equals(result.optString("networkStatus"), "BLUETOOTH")) {
        		networkMode = R.drawable.drawer_bluetooth_selector;
        	} else {
        		networkMode = 0;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		final ImageView deviceNetwork = (ImageView)findViewById(R.id.wearable_device_network);
		deviceNetwork.setImageResource(networkMode);
		mNetworkMode = networkMode;
    }
    
    private void updateDeviceCapacity(final JSONObject result) {
        final TextView tvDeviceCap = (TextView)findViewById(R.id.wearable_device_capacity);
        
        // optLong returns 0 when the key is missing or not numeric, so the text then shows zero
        // sizes.
        final long memoryUsed = result.optLong("memoryUsed", 0);
        final long memoryTotal = result.optLong("memoryTotal", 0);
        
        final String usedString = UiUtils.formatShortFileSize(this, memoryUsed);
        final String totalString = UiUtils.formatShortFileSize(this, memoryTotal);
        
        final String combined = String.format("%s/%s", usedString, totalString);
        final SpannableString combinedText = new SpannableString(combined);
        combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_used_capacity_text), 0, usedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_capacity_text), usedString.length(), combined.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
        tvDeviceCap.setText(combinedText);
        tvDeviceCap.setSelected(true);
        
        final CircleCapacityView circle = (CircleCapacityView)findViewById(R.id.wearable_capacity_circle);
        circle.setValues(memoryUsed, memoryTotal);
        // Kept in fields only so onSaveInstanceState can store them.
        mMemoryUsed = memoryUsed;
        mMemoryTotal = memoryTotal;
    }
    
    private void updateDeviceBatteryLevel(final JSONObject result) {
        final TextView batteryLevel = (TextView)findViewById(R.id.wearable_battery_string_value);
        final ProgressBar batteryLevelProgress = (ProgressBar)findViewById(R.id.battery_level_progress);
        
        // A missing level gives -1, shown as "-1%"; ProgressBar clamps the bar itself to its
        // 0-to-max range.
        final int batteryPercent = result.optInt("batteryLevel", -1);
        
        batteryLevel.setText(batteryPercent + "%");
        batteryLevelProgress.setProgress(batteryPercent);
        mBatteryLevel = batteryPercent;
    }

    private void showLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        // Only phones get the menu; tablets return false, so no options menu is shown and they use
        // the on-screen buttons instead.
        if (!ServiceLocator.get(ASPApplication.class).isTablet()) {
			final MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.device_info_menu, menu);
			return true;
		} else {
			return false;
		}
    }

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean returnVal;
        switch (item.getItemId()) {
            // The action bar up arrow just closes this screen.
            case android.R.id.home:
                finish();
                returnVal = true;
                break;
            case R.id.option_refresh:
                reload();
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }
    
    private void resetRefreshFlags() {
        isWearableDeviceInfoRefreshed = false;
    }

    /**
     * Hides the overlay and returns true once the single tracked fetch has reported; returns false
     * otherwise.
     */
    private boolean checkIfAllRefreshesAreComplete() {
        boolean isAllRefreshed = false;
        if (isWearableDeviceInfoRefreshed) {
            hideLoading();
            isAllRefreshed = true;
        }
        return isAllRefreshed;
    }
    
    /**
     * Clears the section flags along with the views, so saving state during a load records both
     * sections as off.
     */
    private void turnOffAllViewSections() {
        findViewById(R.id.wearable_info_size_id).setVisibility(View.GONE);
        findViewById(R.id.used_vs_total_cap_layout).setVisibility(View.GONE);
        isSizeSectionOn = false;
        
        findViewById(R.id.battery_linearlayout).setVisibility(View.GONE);
        isBatteryLevelSectionOn = false;   
    }
    
    private void turnOnSizeSection() {
        findViewById(R.id.wearable_info_size_id).setVisibility(View.VISIBLE);
        findViewById(R.id.used_vs_total_cap_layout).setVisibility(View.VISIBLE);
        isSizeSectionOn = true;
    }

    private void turnOnBatteryLevel() {
        findViewById(R.id.battery_linearlayout).setVisibility(View.VISIBLE);
        isBatteryLevelSectionOn = true;
    }
    
    /**
     * Called by task fragments whenever their state changes; only a finished device info task is
     * handled, and other states or task types are ignored.
     */
    @Override
    public void onAsyncTaskStateChanged(final AsyncTaskFragment asyncTaskFragment) {
        if (asyncTaskFragment instanceof GetAspDeviceInfoTaskFragment) {

            final GetAspDeviceInfoTaskFragment wearableDeviceInfoTask = (GetAspDeviceInfoTaskFragment)asyncTaskFragment;
            if (wearableDeviceInfoTask.isFinished()) {
                Log.d(TAG, "::onAsyncTaskStateChanged()::handleWearableInfo() called");
                handleWearableInfo(wearableDeviceInfoTask.getResult(), wearableDeviceInfoTask.getError());
            }
        }
    }    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // UiUtils gets the first look at each key event; when it consumes the event, the
        // activity's normal handling is skipped.
        if(UiUtils.dispatchKeyEvent(event))
            return true;

        return super.dispatchKeyEvent(event);
    }
}
