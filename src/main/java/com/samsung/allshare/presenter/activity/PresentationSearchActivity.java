/*
 * Lists presentations found by a PresentationScanner and opens PresentationJoinerActivity for the
 * one tapped. The scanner runs from onResume to onPause. Its listener and a four-second Handler
 * loop both call updateUserInterface, which sets the progress bar, advice text and Wi-Fi status
 * from the scanner's current list. A BaseAdapter reads that same list on every call and shows one
 * disabled status row while the list is empty. Welcome-dialog lifecycle calls go to a
 * WelcomeDialogController created in the constructor, and wide-layout configuration changes
 * re-inflate the screen and rebind the adapter and click listener.
 */
package com.samsung.allshare.presenter.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.allshare.common.welcome.WelcomeDialogController;
import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.ResourceIds;

import java.util.ArrayList;

public class PresentationSearchActivity extends PresenterBaseActivity {

  private static final String TAG = LogTags.tagFor(PresentationSearchActivity.class);

  /**
   * Built in the constructor with this activity, so it exists before onCreate forwards to it. It
   * then receives onCreate, onAttach, onResume, onSaveInstanceState and onDestroy, and is set to
   * null after onDestroy.
   */
  private WelcomeDialogController mWelcomeDialogController;

  /**
   * Sole holder of the presentation list; the adapter, click listener and updateUserInterface all
   * call getDiscoveredPresentations directly instead of keeping a copy.
   */
  private PresentationScanner mPresentationScanner;

  private ListView mListView;
  private ProgressBar mProgressBar;
  private TextView mStatusAdviceTextView;
  private TextView mNetworkStatusTextView;
  private ImageView mNetworkStatusImageView;
  private BaseAdapter mAdapter;

  /** Handler to update the UI regularly */
  private Handler mHandler;

  public PresentationSearchActivity() {
    super();
    this.mWelcomeDialogController = new WelcomeDialogController(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    AppLog.log(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    mWelcomeDialogController.onCreate(savedInstanceState);
    setTitle(getFilteredString(getString(ResourceIds.strings.appTitle)));
    ActivityHelper.setUpTheme(this, false, false);
    getWindow().setBackgroundDrawable(
        getResources().getDrawable(ResourceIds.colors.backgroundColor));

    setContentView(ResourceIds.layouts.searchLayout);

    mPresentationScanner = new PresentationScanner(this);
    // Scanner callbacks refresh both the list rows and the status widgets around them.
    mPresentationScanner.setListener(new PresentationScanner.ScanListener() {
      @Override
      public final void onListChanged() {
        mAdapter.notifyDataSetChanged();
        updateUserInterface();
      }

      @Override
      public final void onScanError() {
        // mAdapter is assigned further down in onCreate and is null until then; the error path
        // checks for that.
        if (mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
        updateUserInterface();
      }
    });

    mListView = (ListView) findViewById(ResourceIds.ids.listView);
    mNetworkStatusTextView = (TextView) findViewById(ResourceIds.ids.networkStatusText);
    mNetworkStatusImageView = (ImageView) findViewById(ResourceIds.ids.networkStatusImage);

    View wifiSettingsButton = findViewById(ResourceIds.ids.wifiSettingsButton);
    wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Standard platform action that opens the system Wi-Fi network picker.
        Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        startActivity(intent);
      }
    });

    mAdapter = new BaseAdapter() {

      // Caches the row's child views in the row's tag, so recycled rows skip findViewById.
      final class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        ImageView thumbnailView;
      }

      @Override
      public final boolean isEnabled(int position) {
        // When discovered presentations is empty, the single row is not an actual item
        // but a status message, so it is disabled.
        return !mPresentationScanner.getDiscoveredPresentations().isEmpty();
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The ListView offers recycled rows; a new row is inflated only when none is given.
        if (null == convertView) {
          LayoutInflater inflater =
              (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(ResourceIds.layouts.itemLayout, null);

          holder = new ViewHolder();
          holder.titleView = (TextView) convertView.findViewById(ResourceIds.ids.itemTitle);
          holder.descriptionView =
              (TextView) convertView.findViewById(ResourceIds.ids.itemDescription);
          holder.thumbnailView = (ImageView) convertView.findViewById(ResourceIds.ids.itemThumbnail);

          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        ArrayList<PresentationScanner.DiscoveredPresentation> discoveredPresentations =
            mPresentationScanner.getDiscoveredPresentations();
        // Here position 0 is the status row counted by getCount; its text depends on whether Wi-Fi
        // is on.
        if (discoveredPresentations.isEmpty()) {
          String title = null;
          if (PresentationSearchActivity.this.isWifiEnabled()) {
            title =
                getFilteredString(PresentationSearchActivity.this
                    .getString(ResourceIds.strings.searchingMessage));
          } else {
            title =
                getFilteredString(PresentationSearchActivity.this
                    .getString(ResourceIds.strings.noNetworkMessage));
          }
          holder.titleView.setText(title);

          // Hidden for the status row; a recycled view must have them made visible again in the
          // other branch.
          holder.descriptionView.setVisibility(View.GONE);
          holder.thumbnailView.setVisibility(View.GONE);
        } else {
          PresentationScanner.DiscoveredPresentation discoveredPresentation =
              discoveredPresentations.get(position);

          String readablePresentationTitle =
              getReadablePresentationTitleFromContentDescriptionJson(discoveredPresentation.contentDescriptionJson);
          holder.titleView.setText(readablePresentationTitle);
          String readableSourceDescription =
              getReadableSourceDescriptionFromContentDescriptionJson(discoveredPresentation.contentDescriptionJson);
          holder.descriptionView.setText(readableSourceDescription);

          // Visibility is reset because this view may have shown the status row before.
          holder.descriptionView.setVisibility(View.VISIBLE);
          holder.thumbnailView.setVisibility(View.VISIBLE);
        }
        return convertView;
      }

      @Override
      public final long getItemId(int position) {
        // Ids are plain positions, so they do not stay stable when the list changes.
        return position;
      }

      @Override
      public final Object getItem(int position) {
        ArrayList<PresentationScanner.DiscoveredPresentation> presentations =
            mPresentationScanner.getDiscoveredPresentations();

        // With an empty list getCount still reports 1, so position 0 lands here and yields null.
        if (position >= presentations.size()) {
          return null;
        } else {
          return presentations.get(position);
        }
      }

      @Override
      public final int getCount() {
        ArrayList<PresentationScanner.DiscoveredPresentation> discoveredPresentations =
            mPresentationScanner.getDiscoveredPresentations();
        // Example: 0 presentations gives 1 row for the status message; 3 presentations give 3
        // rows.
        return discoveredPresentations.isEmpty() ? 1 : discoveredPresentations.size();
      }
    };

    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.log(TAG,
            String.format("Clicked item at position:%d id:%d", Integer.valueOf(position),
                Long.valueOf(id)));

        ArrayList<PresentationScanner.DiscoveredPresentation> discoveredPresentations =
            mPresentationScanner.getDiscoveredPresentations();
        // Covers the status row and positions left stale if the list shrank after the row was
        // drawn.
        if (position >= discoveredPresentations.size()) {
          AppLog
              .log(
                  TAG,
                  String.format(
                      "Item at position:%d id:%d does not map to a valid discovered presentation",
                      Integer.valueOf(position), Long.valueOf(id)));
        } else {
          // Start the presentation joining activity.
          PresentationScanner.DiscoveredPresentation selectedPresentation =
              discoveredPresentations.get(position);

          Intent intent =
              new Intent(PresentationSearchActivity.this, PresentationJoinerActivity.class);
          // Keys match the strings PresentationJoinerActivity.onCreate reads.
          intent.putExtra("com.samsung.allshare.presenter.INTENT_EXTRA_BASE_CHANNEL_NAME_KEY",
              selectedPresentation.baseChannelName);
          intent.putExtra("com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY",
              selectedPresentation.contentDescriptionJson);

          AppLog.log(
              TAG,
              String
                  .format(
                      "Starting activity to join presentation - baseChannelId:%s contentDescription:%s",
                      selectedPresentation.baseChannelName,
                      selectedPresentation.contentDescriptionJson));
          startActivity(intent);
        }
      }
    });

    mProgressBar = (ProgressBar) findViewById(ResourceIds.ids.progressBar);
    mStatusAdviceTextView = (TextView) findViewById(ResourceIds.ids.statusAdviceText);
    mStatusAdviceTextView.setText(getFilteredString(getString(ResourceIds.strings.statusAdviceMessage)));

    // Applies the Wi-Fi button label and padding and the advice text once the views exist.
    updateStaticViewsForLocalizationChange();
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    mWelcomeDialogController.onAttach(fragment);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mWelcomeDialogController.onResume();

    // boot up the presentation scanner
    AppLog.log(TAG, "Starting presentation scanner");
    // Scanning runs only while resumed; onPause stops it.
    mPresentationScanner.start();

    updateUserInterface();

    // Refresh the UI every four seconds until the handler is cleared.
    mHandler = new Handler();
    // The runnable posts itself again every 4000 ms; onPause and onDestroy set mHandler to null,
    // so the next run skips the update and stops rescheduling.
    mHandler.post(new Runnable() {
      @Override
      public final void run() {
        // Checked on each run because a callback posted before onPause can still fire afterwards.
        if (mHandler != null) {
          updateUserInterface();
          mHandler.postDelayed(this, 4000L);
        }
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Only the wide layout is re-inflated; otherwise the existing views are kept and just
    // refreshed below.
    if (ActivityHelper.isWideLayout(this)) {
      setContentView(ResourceIds.layouts.searchLayout);
      // The listener is taken from the old ListView before findViewById replaces it, then attached
      // to the new one; the same adapter instance, and so the list, carries over.
      AdapterView.OnItemClickListener listener = mListView.getOnItemClickListener();

      mListView = (ListView) findViewById(ResourceIds.ids.listView);
      mListView.setAdapter(mAdapter);
      mListView.setOnItemClickListener(listener);

      mNetworkStatusTextView = (TextView) findViewById(ResourceIds.ids.networkStatusText);
      mNetworkStatusImageView = (ImageView) findViewById(ResourceIds.ids.networkStatusImage);
      // The new button needs its own click listener because the old view was discarded.
      findViewById(ResourceIds.ids.wifiSettingsButton).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
              startActivity(intent);
            }
          });

      mProgressBar = (ProgressBar) findViewById(ResourceIds.ids.progressBar);
      mStatusAdviceTextView = (TextView) findViewById(ResourceIds.ids.statusAdviceText);
      mStatusAdviceTextView.setText(getFilteredString(getString(ResourceIds.strings.statusAdviceMessage)));
      mStatusAdviceTextView.setText(getFilteredString(getString(ResourceIds.strings.statusAdviceMessage)));
    }

    // Title and network status are refreshed on every configuration change, wide or not.
    setTitle(getFilteredString(getString(ResourceIds.strings.appTitle)));
    updateUserInterface();

    updateStaticViewsForLocalizationChange();
  }

  private void updateStaticViewsForLocalizationChange() {
    // Left padding is set to the current right padding, making the horizontal padding symmetric;
    // top and bottom stay unchanged.
    Button wifiSettingsButton = (Button) findViewById(ResourceIds.ids.wifiSettingsButton);
    wifiSettingsButton.setText(getFilteredString(getString(ResourceIds.strings.wifiSettingsLabel)));
    wifiSettingsButton.setPadding(wifiSettingsButton.getPaddingRight(),
        wifiSettingsButton.getPaddingTop(), wifiSettingsButton.getPaddingRight(),
        wifiSettingsButton.getPaddingBottom());

    mStatusAdviceTextView.setText(getFilteredString(getString(ResourceIds.strings.statusAdviceMessage)));
  }

  @Override
  protected void onPause() {
    super.onPause();

    AppLog.log(TAG, "Stopping presentation scanner");
    // Stops scanning and ends the refresh loop while the activity is out of the foreground.
    mPresentationScanner.stop();
    mHandler = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mWelcomeDialogController.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    AppLog.log(TAG, "onDestroy");

    AppLog.log(TAG, "Stopping presentation scanner");
    // Stopped here as well; the welcome controller is released last and its field cleared.
    mPresentationScanner.stop();
    mHandler = null;

    mWelcomeDialogController.onDestroy();

    mWelcomeDialogController = null;
  }

  private void updateUserInterface() {
    // The spinner shows only while searching with Wi-Fi on, that is, an empty list and Wi-Fi
    // enabled; with Wi-Fi off, the status row shows the no-network message instead.
    if (mPresentationScanner.getDiscoveredPresentations().isEmpty() && isWifiEnabled()) {
      mProgressBar.setVisibility(View.VISIBLE);
    } else {
      mProgressBar.setVisibility(View.GONE);
    }

    // The advice text follows the same emptiness test as the status row.
    if (mPresentationScanner.getDiscoveredPresentations().isEmpty()) {
      mStatusAdviceTextView.setVisibility(View.VISIBLE);
    } else {
      mStatusAdviceTextView.setVisibility(View.GONE);
    }

    String networkName = getWifiNetworkName();
    String networkStatusText = null;
    // A null network name is treated as not connected.
    if (networkName == null) {
      networkStatusText =
          getFilteredString(getString(ResourceIds.strings.notConnectedMessage));
    } else {
      networkStatusText =
          String.format(getFilteredString(getString(ResourceIds.strings.connectedNetworkMessage)),
              networkName);
      // Example: "Connected to\nHome" becomes "Connected to Home"; one space before the break is
      // dropped too, so "to \nHome" also gives "to Home".
      if (ActivityHelper.isWideLayout(this)) {
        // keep the network status on a single line in the wide layout
        networkStatusText = networkStatusText.replaceAll("\\s?\\n", " ");
      }
    }
    mNetworkStatusTextView.setText(networkStatusText);
    // The link-quality helper returns a drawable resource id, which is applied directly as the
    // image.
    int level = getWifiLinkDrawableFromWifiLinkQuality();
    mNetworkStatusImageView.setImageResource(level);
  }
}
