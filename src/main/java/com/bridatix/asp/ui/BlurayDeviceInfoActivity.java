/*
 * Shows storage use and software version for one device, looked up by the id passed in the intent.
 * On tablets it uses a dialog layout with refresh and OK buttons; on phones it uses the action bar
 * with a refresh menu item. Each refresh hides both sections, shows a loading overlay and reads
 * device info as JSON on a background task. The result is passed back to whatever activity is
 * current, which fills in and reveals only the sections present in the response and then hides the
 * overlay. Section visibility, the version text and the refresh flags are saved with the instance
 * state. After recreation, the isOrientationChange flag stops reload from fetching again, so the
 * restored sections stay on screen.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import org.json.JSONObject;

public class BlurayDeviceInfoActivity extends PasswordCheckActivity {

   private final static String TAG = "mfl_BlurayDeviceInfoActivity";
   /**
    * Intent extra holding the int device id; a missing extra reads as 0.
    */
   public final static String DEVICE_KEY = "device_key";
   private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
   /**
    * Set in onCreate and then dereferenced without checks by most methods here, so the lookup must
    * find a device.
    */
   private IDevice device = null;
   private boolean isSoftwareVersionSectionOn;
   /**
    * Version string last shown; it is saved so it can be redrawn after recreation.
    */
   private String mSwVersion = "";
   /**
    * True after recreation from saved state, which makes reload skip the fetch. Only the refresh
    * button and the refresh menu item set it back to false, so later onResume calls also skip
    * until the user refreshes.
    */
   private boolean isOrientationChange;
   private static final String SIZE_SECTION = "size_section";
   private static final String SOFTWARE_VERSION_SECTION = "sw_version_section";
   private static final String SW_VERSION = "sw_version";
   /**
    * Saved, restored and reset with the other flag, but only this one decides when the loading
    * overlay is hidden.
    */
   private boolean isSizeAndVersionRefreshed;
   private boolean isBarGraphRefreshed;

   private boolean isSizeSectionOn;

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (ServiceLocator.get(ASPApplication.class).isTablet()) {
         setFinishOnTouchOutside(true);
      }
      // Window features have to be requested before setContentView, which is why this comes before
      // the layout is chosen.
      requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
      // The flag is an Integer that may be null. In that case the window attributes are left as
      // they are.
      if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
         final WindowManager.LayoutParams params = getWindow().getAttributes();
         // OR sets these flag bits, so bits that are already set are kept.
         params.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
         getWindow().setAttributes(params);
      }
      // Tablets get the dialog layout with its own title, refresh and OK buttons; phones get the
      // themed full layout with an action bar.
      if (ServiceLocator.get(ASPApplication.class).isTablet()) {
         setFinishOnTouchOutside(true);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.bluray_device_info_dialog_layout);
      } else {
         setTheme(R.style.ASP_Theme);
         setContentView(R.layout.bluray_device_info);
      }
      // Both sections start hidden with flags cleared, so only data from a response or from saved
      // state makes them visible.
      turnOffViewSections();
      resetRefreshFlags();
      final IDataModel datamodel = DataModel.getInstance();
      device = datamodel.getDeviceById(getIntent().getIntExtra(DEVICE_KEY, 0));
      ActionBar actionBar = getActionBar();
      if (ServiceLocator.get(ASPApplication.class).isTablet()) {
         final TextView title = (TextView) findViewById(R.id.title_text);
         title.setText(device.getDisplayName());
         final Button refreshButton = (Button) findViewById(R.id.refresh_button);
         // Same sequence as the refresh menu item: hide the sections, clear the flags, allow
         // fetching again, then reload.
         refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               turnOffViewSections();
               resetRefreshFlags();
               isOrientationChange = false;
               reload();
            }
         });
         final Button okButton = (Button) findViewById(R.id.ok_button);
         okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
         });
      } else {
         setTitle(device.getDisplayName());
         // Looks up the platform action bar title view by its resource name. Selecting it lets a
         // marquee-ellipsized title scroll; if the view is not found, this step is skipped.
         final int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
         TextView actionBarTitle = (TextView) findViewById(title_id);
         if (actionBarTitle != null) {
            actionBarTitle.setSelected(true);
         }
         actionBar.setDisplayHomeAsUpEnabled(true);
         UiUtils.setMarginLeftUpIcon(this);
         actionBar.setDisplayShowHomeEnabled(false);
      }

      // The circle is sized and colored once here; displayMemoryInfo later gives it the used and
      // total values.
      CircleCapacityView circle = (CircleCapacityView) findViewById(R.id.capacity_circle);
      Resources res = getResources();
      int diameter = res.getDimensionPixelSize(R.dimen.device_info_circle_diameter);
      int strokeWidth = res.getDimensionPixelSize(R.dimen.device_info_circle_stroke_width);
      int color = res.getColor(R.color.music_color);
      circle.initialize(diameter, strokeWidth, color);

      // A non-null bundle means the activity is being recreated. Restoring needs the views, so it
      // runs after setContentView.
      if (savedInstanceState != null) {
         isOrientationChange = true;
         restoreStateOnOrientationChange(savedInstanceState);
      } else {
         isOrientationChange = false;
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // onResume follows onCreate, so reload already sees the isOrientationChange value set during
      // creation.
      reload();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Two keys are constants and two are literals; restoreStateOnOrientationChange must read
      // exactly the same keys.
      outState.putBoolean(SIZE_SECTION, isSizeSectionOn);
      outState.putBoolean(SOFTWARE_VERSION_SECTION, isSoftwareVersionSectionOn);
      outState.putString(SW_VERSION, mSwVersion);
      outState.putBoolean("isSizeAndVersionRefreshed", isSizeAndVersionRefreshed);

      outState.putBoolean("isBarGraphRefreshed", isBarGraphRefreshed);

   }

   /**
    * Redraws each section that was visible before recreation, using the device's current capacity
    * fields and the saved version text. The overlay is shown again if the saved flags say the
    * refresh had not finished.
    */
   private void restoreStateOnOrientationChange(Bundle b) {
      // 1. restore size section
      isSizeSectionOn = b.getBoolean(SIZE_SECTION);
      if (isSizeSectionOn) {
         displayMemoryInfo();
         turnOnSizeSection();
      }

      // 2. restore Software version section
      isSoftwareVersionSectionOn = b.getBoolean(SOFTWARE_VERSION_SECTION);
      if (isSoftwareVersionSectionOn) {
         mSwVersion = b.getString(SW_VERSION);
         TextView tvVersion = (TextView) findViewById(R.id.tv_sw_version_string_value);
         tvVersion.setText(mSwVersion);
         turnOnSoftwareVersionSection();
      }

      // 3. restore refresh flags

      isSizeAndVersionRefreshed = b.getBoolean("isSizeAndVersionRefreshed");

      isBarGraphRefreshed = b.getBoolean("isBarGraphRefreshed");

      if (!checkIfAllRefreshesAreComplete()) {
         showLoading();
      }
   }

   private void reload() {
      if (!isOrientationChange) {
         resetRefreshFlags();
         showLoading();
         refreshSizeAndVersionSetting();
      }
   }

   /**
    * Example: used "1.2 GB" and total "2.0 GB" give "1.2 GB/2.0 GB". Characters 0 to 6 get the
    * used style, and the slash and total get the capacity style.
    */
   private void displayMemoryInfo() {

      TextView tvCap = (TextView) findViewById(R.id.storage_capacity);

      final String usedcap = UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes());
      final String totalcap = UiUtils.formatShortFileSize(this, device.getCapacityInBytes());
      String space = String.format("%s/%s", usedcap, totalcap);
      final SpannableString buf = new SpannableString(space);
      buf.setSpan(new TextAppearanceSpan(this, R.style.settings_used_capacity_text), 0, usedcap.length(),
         Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      buf.setSpan(new TextAppearanceSpan(this, R.style.settings_capacity_text), usedcap.length(), space.length(),
         Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      tvCap.setText(buf);
      CircleCapacityView circle = (CircleCapacityView) findViewById(R.id.capacity_circle);
      circle.setValues(device.getUsedCapacityInBytes(), device.getCapacityInBytes());
   }

   private void showLoading() {
      View loadingLayout = findViewById(R.id.loading_layout);
      loadingLayout.setVisibility(View.VISIBLE);
   }

   private void hideLoading() {
      View loadingLayout = findViewById(R.id.loading_layout);
      loadingLayout.setVisibility(View.GONE);
   }

   private void refreshSizeAndVersionSetting() {

      // Any exception in the lookup or in JSON parsing yields a null result. onPostExecute fetches
      // the current activity from the application instead of using this instance, so a result that
      // arrives after the user has left this screen is dropped.
      new AsyncTask<Void, Void, JSONObject>() {

         @Override
         protected JSONObject doInBackground(final Void... params) {
            JSONObject result = null;
            try {
               result = new JSONObject(SlinkDeviceInfoUtils.getInstance(BlurayDeviceInfoActivity.this).getDeviceInfo(device.getId()));
            } catch (Exception e) {
               Log.e(TAG, "Error getting save location setting", e);
            }
            return result;
         }

         @Override
         protected void onPostExecute(final JSONObject result) {
            final BlurayDeviceInfoActivity activity = getCurrentActivity();
            if (activity != null) {
               if (LOG_LEVEL.canLog(Log.VERBOSE)) {
                  Log.v(TAG, "refreshSizeAndVersionSetting: result: " + result);
               }

               activity.handleSizeAndVersion(result);
            }
         }
      }.execute();
   }

   private void handleSizeAndVersion(JSONObject result) {

      // Expects an object "bd" holding "totalMemory" with "total" and "used" byte counts, plus
      // "pCloudVersion". optLong gives 0 for a missing count, and optString gives an empty string,
      // which keeps the version section hidden.
      if (result != null && result.optJSONObject("bd") != null) {
         JSONObject memInfo = result.optJSONObject("bd").optJSONObject("totalMemory");
         if (memInfo != null) {
            device.setCapacityInBytes(memInfo.optLong("total"));
            device.setUsedCapacityInBytes(memInfo.optLong("used"));
            displayMemoryInfo();
            turnOnSizeSection();
         }
         TextView tvVersion = (TextView) findViewById(R.id.tv_sw_version_string_value);
         String version = result.optJSONObject("bd").optString("pCloudVersion");
         if (version != null && !version.isEmpty()) {
            tvVersion.setText(version);
            mSwVersion = version;
            turnOnSoftwareVersionSection();
         }
      }
      // Set for every response, including a null or partial one, so the overlay is hidden once the
      // fetch ends either way.
      isSizeAndVersionRefreshed = true; 
      checkIfAllRefreshesAreComplete();
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      boolean result = false;
      // The menu, and with it the refresh item, exists only on phones and only while the device is
      // present; otherwise no menu is shown.
      if (device.isPresence() && !ServiceLocator.get(ASPApplication.class).isTablet()) {
         getMenuInflater().inflate(R.menu.device_info_menu, menu);
         result = true;
      }
      return result;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            break;
         case R.id.option_refresh:
            turnOffViewSections();
            resetRefreshFlags();
            isOrientationChange = false;
            reload();
            break;

         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }

   private void resetRefreshFlags() {
      isSizeAndVersionRefreshed = false;

      isBarGraphRefreshed = false;
   }

   /**
    * Only the size-and-version flag counts. Hiding the overlay is a side effect, and the return
    * value tells restoreStateOnOrientationChange whether to show it again.
    */
   private boolean checkIfAllRefreshesAreComplete() {

      boolean isAllRefreshed = false;

      if (isSizeAndVersionRefreshed) {
         hideLoading();
         isAllRefreshed = true;
      }

      return isAllRefreshed;

   }

   /**
    * Paired with the two turnOn methods. The flags mirror the visibility and are what
    * onSaveInstanceState stores.
    */
   private void turnOffViewSections() {

      // size 
      findViewById(R.id.tv_size_id).setVisibility(View.GONE);
      findViewById(R.id.used_vs_total_cap_linearlayout).setVisibility(View.GONE);

      isSizeSectionOn = false;

      // Software Version
      findViewById(R.id.sw_version_linearlayout).setVisibility(View.GONE);
      isSoftwareVersionSectionOn = false;
   }

   private void turnOnSizeSection() {

      findViewById(R.id.tv_size_id).setVisibility(View.VISIBLE);
      findViewById(R.id.used_vs_total_cap_linearlayout).setVisibility(View.VISIBLE);
      isSizeSectionOn = true;
   }

   private void turnOnSoftwareVersionSection() {

      findViewById(R.id.sw_version_linearlayout).setVisibility(View.VISIBLE);
      isSoftwareVersionSectionOn = true;
   }

   /**
    * Returns null, with a warning, when the current activity is missing or is of another class.
    */
   private static BlurayDeviceInfoActivity getCurrentActivity() {
      Activity activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
      if (!(activity instanceof BlurayDeviceInfoActivity)) {
         Log.w(TAG, "getCurrentActivity: invalid activity! " + activity);
         activity = null;
      } else {
         activity = (BlurayDeviceInfoActivity) activity;
      }
      return (BlurayDeviceInfoActivity) activity;
   }
}
