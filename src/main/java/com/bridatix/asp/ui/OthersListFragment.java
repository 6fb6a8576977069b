/*
 * Shows a fixed three-row list inside the ContentListFragment framework and turns a tap on a row
 * into a local broadcast that carries the row's index. onCreate fills the ItemContent array and
 * then installs HomeSyncAdapter, which reads that array for its count, items and row views, so the
 * array must exist before the list queries the adapter. The base class's selection, send, share,
 * delete and refresh hooks are answered with empty bodies, false, zero or null, so the list acts
 * only as a menu of tabs.
 */
package com.bridatix.asp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.R;

public class OthersListFragment extends ContentListFragment {
    private static final String LOG_TAG = "mfl_" + OthersListFragment.class.getSimpleName();

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Pairs a drawable resource id with a string resource id for one row; getView passes them to
     * setImageResource and setText.
     */
    public class ItemContent {

        public int iconResId;

        public int labelResId;
    }

    /**
     * Key of the integer extra in the tab-change broadcast; the value sent is the tapped row's
     * position, 0 to 2.
     */
    protected static String EXTRA_SELECTED_TAB = "SELECTED_TAB_EXTRA_KEY";

    private HomeSyncAdapter adapter;

    /**
     * Set only in onCreate; every HomeSyncAdapter method reads it directly, so the adapter cannot
     * be queried before onCreate runs.
     */
    private ItemContent[] items;

    /**
     * Serves the three ItemContent rows from the enclosing fragment's array, with the row position
     * used as both item index and id.
     */
    public class HomeSyncAdapter extends ContentListAdapter {

        public HomeSyncAdapter(ContentListFragment fragment) {
            super(fragment);
        }

        public int getCount() {
            return items.length;
        }

        public Object getItem(int position) {
            return items[position];
        }

        public long getItemId(int position) {
            // The rows never change, so the position is a stable id.
            return position;
        }

        // The rows are fixed: nothing to select, load or scroll back to.
        public int getNumItemsSelected() {
            return 0;
        }

        protected boolean isAllSelected() {
            return false;
        }

        protected void setAllSelected(boolean result) {
        }

        public boolean isDataLoaded() {
            return true;
        }

        protected void retainListViewPosition(ListView list) {
        }

        protected void setListViewPosition(ListView list) {
        }

        /**
         * Inflates file_list_item only when no recycled view is offered; otherwise it reuses the
         * ViewHolder stored in the view's tag, so findViewById runs once per inflated row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final OthersListFragment.ViewHolder holder;

            if (convertView == null) {
                holder = new OthersListFragment.ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.file_list_item, null);

                holder.checkboxContainer = (LinearLayout) convertView.findViewById(R.id.checkboxContainer);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.noCheckboxSpacer = (Space) convertView.findViewById(R.id.no_checkbox_spacer);
                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                // CENTER_CROP makes the icon fill the picture view, cropping rather than
                // letterboxing.
                holder.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.subname = (TextView) convertView.findViewById(R.id.subname);
                holder.rightPanel = (LinearLayout) convertView.findViewById(R.id.right_panel);
                holder.newIcon = (ImageView) convertView.findViewById(R.id.new_icon);
                convertView.setTag(holder);
            } else {
                holder = (OthersListFragment.ViewHolder) convertView.getTag();
            }

            ItemContent info = items[position];

            // file_list_item also holds checkbox, subtitle, right-panel and badge widgets meant
            // for file rows; hiding them on every bind leaves only the icon and label.
            holder.checkboxContainer.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.GONE);
            holder.noCheckboxSpacer.setVisibility(View.GONE);
            holder.subname.setVisibility(View.GONE);
            holder.rightPanel.setVisibility(View.GONE);
            holder.newIcon.setVisibility(View.GONE);

            holder.picture.setImageResource(info.iconResId);
            holder.name.setText(info.labelResId);

            // A fresh listener is set on each bind, so a recycled view reports the position it now
            // shows, not the one it was first bound to.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // the selected tab index matches the row position
                    Intent intent = new Intent("com.bridatix.asp.ui.HomeSyncFileListFragment.BROADCAST_TAB_CHANGE");
                    // Example: tapping the third row sends the extra with value 2; only positions
                    // 0 to 2 send a broadcast, which covers every row of the three-entry array.
                    switch (position) {
                        case 0:
                            intent.putExtra(EXTRA_SELECTED_TAB, 0);
                            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
                            break;
                        case 1:
                            intent.putExtra(EXTRA_SELECTED_TAB, 1);
                            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
                            break;
                        case 2:
                            intent.putExtra(EXTRA_SELECTED_TAB, 2);
                            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
                            break;
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Caches the child views of one inflated row so that binding needs no view lookups.
     */
    private static final class ViewHolder {

        private LinearLayout checkboxContainer;

        private CheckBox checkbox;

        private Space noCheckboxSpacer;

        private ImageView picture;

        private TextView name;

        private TextView subname;

        private LinearLayout rightPanel;

        private ImageView newIcon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of these entries fixes the tab index that each row sends when tapped.
        items = new ItemContent[3];
        for (int ui = 0; ui < items.length; ui++) {
            items[ui] = new ItemContent();
        }
        items[0].iconResId = R.drawable.list_file_01;
        items[0].labelResId = R.string.homesync_others_shared;
        items[1].iconResId = R.drawable.list_file_01;
        items[1].labelResId = R.string.homesync_others_personal;
        items[2].iconResId = R.drawable.list_file_private;
        items[2].labelResId = R.string.homesync_others_encrypted;

        // Created after the array is filled, because the adapter's methods read it.
        adapter = new HomeSyncAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.others_list_fragment, container, false);
    }

    @Override
    protected final ContentListAdapter getContentListAdapter() {
        return adapter;
    }

    /**
     * The list is fixed, so no content adapter, refresh manager or column indices are supplied,
     * and it offers no send, share or delete.
     */
    @Override
    public ContentAdapter<?> getContentAdapter() {
        return null;
    }

    protected final ContentChangeRefreshManager getRefreshManager() {
        return null;
    }

    protected final int[] getColumnIndices() {
        return null;
    }

    protected final String getLogTag() {
        return LOG_TAG;
    }

    protected final int getLogLevel() {
        // logLevel is static, so every instance of this fragment reports the same level.
        return logLevel.value();
    }

    @Override
    protected void onSendToAction() {
    }

    @Override
    protected boolean onShareAction() {
        return false;
    }

    @Override
    protected void loadTotalFileSizeSelectedForDelete() {
    }

    @Override
    protected void onDeleteAction(boolean calculateSize) {
    }

    @Override
    protected ContextItemType getContextItemType(View v) {
        // Every row is reported to the base class as a file item.
        return ContextItemType.FILE;
    }

    @Override
    protected String getSendToDialogFragValue() {
        return "file";
    }

    @Override
    protected int getMediaType() {
        return 0;
    }

    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory analyticsCategory, IDevice deviceObject) {
    }

}
