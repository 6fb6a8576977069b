/*
 * Static helpers that turn a device's physical type and presence into drawable resource ids, and
 * that pick an icon for the device's network mode. Each of the three type-to-icon methods switches
 * on the physical type. The WIFI case of both network-mode methods reads the "asp_pref_15"
 * preferences and, when the "chinaCSC" key is missing, falls back to the sales-code region.
 * loadDeviceIcon does not choose a drawable itself; it hands the device id and a drawable state
 * set to the shared image loader.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.R;
import com.sec.pcw.service.utility.UtilityPlugin;

public class DeviceHelper {

    /**
     * A present device gets the single state state_enabled, and an absent one gets an empty state
     * set. The loader receives this array together with the device id, the small icon size and the
     * dark theme.
     */
    public static void loadDeviceIcon(Context context, final IDevice device, ImageView target) {

        int[] states;
        if (device.isPresence()) {
            states = new int[] { android.R.attr.state_enabled };
        } else {
            states = new int[] {};
        }

        SlinkImageLoaderSingleton.getInstance(context).loadDeviceIcon(
                device.getId(),
                SlinkMediaStore.Device.IconSize.SMALL,
                SlinkMediaStore.Device.IconTheme.DARK,
                states,
                target);
    }

    /**
     * Gets the drawable resource for the specified deviceType and presence
     */
    public static int getInfoIconByType(SlinkDevicePhysicalType deviceType, boolean presence) {
        // This value is returned only when deviceType is null, since every non-null type goes
        // through the switch, including the default branch.
        int icon = R.drawable.device_phone_dim;
        if(deviceType != null){
        switch (deviceType) {
        case PC:
            icon = presence ? R.drawable.pop_device_pc_nor : R.drawable.pop_device_pc_dim;
            break;
        case DEVICE_TAB:
            icon = presence ? R.drawable.pop_device_tab_nor : R.drawable.pop_device_tab_dim;
            break;
        case BLURAY:
            icon = presence ? R.drawable.pop_device_blueray_nor : R.drawable.pop_device_blueray_dim;
            break;
        case CAMERA:
            icon = presence ? R.drawable.pop_device_camera_nor : R.drawable.pop_device_camera_dim;
            break;
        case SPC:
            icon = presence ? R.drawable.pop_device_homesync_nor : R.drawable.pop_device_homesync_dim;
            break;
        case TV:
            // The TV entry ignores presence and always uses the "nor" image, so an offline TV
            // looks the same as an online one.
            icon = R.drawable.pop_device_tv_nor;
            break;
        // Types not listed above, such as a phone, take the phone images.
        default:
            icon = presence ? R.drawable.pop_device_phone_nor : R.drawable.pop_device_phone_dim;
            break;
        }
        }
        return icon;
    }

    /**
     * Gets the drawable resource for the specified deviceType and presence
     */
    public static int getIconByType(SlinkDevicePhysicalType deviceType, boolean presence) {
        // Same mapping as getInfoIconByType, but a present device gets a selector drawable instead
        // of the "nor" image. A null type still gets the dim phone drawable.
        int icon = R.drawable.device_phone_dim;
        if(deviceType != null){
        switch (deviceType) {
        case PC:
            icon = presence ? R.drawable.device_pc_selector : R.drawable.device_pc_dim;
            break;
        case DEVICE_TAB:
            icon = presence ? R.drawable.device_tab_selector : R.drawable.device_tab_dim;
            break;
        case BLURAY:
            icon = presence ? R.drawable.device_bluray_selector : R.drawable.device_blueray_dim;
            break;
        case CAMERA:
            icon = presence ? R.drawable.device_camera_selector : R.drawable.device_camera_dim;
            break;
        case SPC:
            icon = presence ? R.drawable.device_homesync_selector : R.drawable.device_homesync_dim;
            break;
        case TV:
            icon = R.drawable.device_tv_selector;
            break;
        default:
            icon = presence ? R.drawable.device_phone_selector : R.drawable.device_phone_dim;
            break;
        }
        }
        return icon;
    }

    /**
     * Gets the drawable resource for the specified deviceType and presence
     */
    public static int getSendToIconByType(SlinkDevicePhysicalType deviceType, boolean presence) {
        // Unlike the other two type methods, a null type falls back to the enabled phone selector,
        // not to a dim image. An absent device of a known type gets an "info_device" dim drawable.
        int icon = R.drawable.sendto_btn_phone_selector;
        if(deviceType != null){
        switch (deviceType) {
        case PC:
            icon = presence ? R.drawable.sendto_btn_pc_selector : R.drawable.info_device_pc_dim;
            break;
        case DEVICE_TAB:
            icon = presence ? R.drawable.sendto_btn_tab_selector : R.drawable.info_device_tab_dim;
            break;
        case BLURAY:
            icon = presence ? R.drawable.sendto_btn_bluray_selector : R.drawable.info_device_blueray_dim;
            break;
        case CAMERA:
            icon = presence ? R.drawable.sendto_btn_camera_selector : R.drawable.info_device_camera_dim;
            break;
        case SPC:
            icon = presence ? R.drawable.sendto_btn_homesync_selector : R.drawable.info_device_homesync_dim;
            break;
        case TV:
            icon = presence ? R.drawable.sendto_btn_tv_selector : R.drawable.info_device_tv_dim;
            break;
        default:
            icon = presence ? R.drawable.sendto_btn_phone_selector : R.drawable.info_device_phone_dim;
            break;
        }
        }
        return icon;
    }
    
    /**
     * Returns 0 for MOBILE_2G and for any mode not listed, so 0 means no icon was chosen.
     */
    public static int getDeviceNetworkMode(Context context, IDevice device){
    	int drawerResource = 0;
    	switch(device.getDeviceNetworkMode()){
    		case MOBILE_LTE:
    		case MOBILE_3G:
				drawerResource = R.drawable.drawer_3g4g_selector;
				break;
			case WIFI:
				// This is the same preference file that DoNotShowAgainDialog uses for its flags.
				SharedPreferences pref = context.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
				boolean isChinaProfile = pref.getBoolean("chinaCSC", false);
				// getBoolean cannot tell a stored false from a missing key, so contains() decides
				// whether the stored value counts. For example, if the key is absent and the
				// region is "CN", equalsIgnoreCase matches and the WLAN selector is returned.
				boolean containsChinaCscKey = pref.contains("chinaCSC");
				if(!containsChinaCscKey){
					String region = UtilityPlugin.getSalesCodeRegion();
					if("cn".equalsIgnoreCase(region))
						isChinaProfile = true;
					else
						isChinaProfile = false;
				}
				
				drawerResource = isChinaProfile ? R.drawable.drawer_wlan_selector : R.drawable.drawer_wifi_selector;
				break;
			case BLUETOOTH:
				drawerResource = R.drawable.drawer_bluetooth_selector;
				break;
			case MOBILE_2G:
    	}
    	
    	return drawerResource;
    }
    
    /**
     * Same decision logic as getDeviceNetworkMode, but it returns the plain "nor" drawables
     * instead of the selectors.
     */
    public static int getDeviceNetworkModeBlack(Context context, IDevice device){
    	int drawerResource = 0;
    	switch(device.getDeviceNetworkMode()){
    		case MOBILE_LTE:
    		case MOBILE_3G:
				drawerResource = R.drawable.drawer_3g4g_nor;
				break;
			case WIFI:
				SharedPreferences pref = context.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
				boolean isChinaProfile = pref.getBoolean("chinaCSC", false);
				boolean containsChinaCscKey = pref.contains("chinaCSC");
				if(!containsChinaCscKey){
					String region = UtilityPlugin.getSalesCodeRegion();
					if("cn".equalsIgnoreCase(region))
						isChinaProfile = true;
					else
						isChinaProfile = false;
				}
				
				drawerResource = isChinaProfile ? R.drawable.drawer_wlan_nor : R.drawable.drawer_wifi_nor;
				break;
			case BLUETOOTH:
				drawerResource = R.drawable.drawer_bt_nor;			
			case MOBILE_2G:
    	}
    	
    	return drawerResource;
    }
}
