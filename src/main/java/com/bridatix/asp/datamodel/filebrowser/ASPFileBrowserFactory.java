/*
 * Chooses a file browser for a device by its transport type and initializes it. Local devices get
 * LocalFileBrowser. SLINK devices get the ASP10 or document browser named by browserType. Web
 * storage devices get the browser of the cloud sync plugin registered under the device id, and any
 * other transport gets DefaultFileBrowser. The chosen browser is initialized from serialized data
 * when data is given, and otherwise from the root.
 */
package com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;

import java.io.DataInput;
import java.io.IOException;

/**
 * A factory for creating {@link ASPFileBrowser} instances
 */
public class ASPFileBrowserFactory {
	private static final String logTag = "mfl_" + ASPFileBrowserFactory.class.getSimpleName();

	/** Indicates which variant should be returned for an ASP device */
	public enum ASPFileBrowserType {
		ASP10_FILE_BROWSER,
		DOC_FILE_BROWSER
	}

	/**
	 * Creates an ASPFileBrowser for the given device w/optional root
	 */
	public static <T extends ASPFile> ASPFileBrowser<T> createBrowser(Device device, T root, DataInput data, ASPFileSortType sort, ASPFileBrowserType browserType, boolean showHidden) throws InterruptedException, IOException {
		ASPFileBrowser browser;

		switch (device.getDeviceTransportType()) {
			case LOCAL:
				browser = new LocalFileBrowser();
				break;
			case SLINK: {
				switch (browserType) {
					case ASP10_FILE_BROWSER:
						browser = new ASP10FileBrowser(device);
						break;
					case DOC_FILE_BROWSER:
						browser = new DocFileBrowser(device);
						break;
					default:
						browser = new DefaultFileBrowser();
						break;
				}
				break;
			}
			case WEB_STORAGE: {
				// Plugins are keyed by the device id as a string. If no plugin is registered, the
				// browser stays null, init is skipped and null is returned.
				final CloudStorageSync cloudStorageSync = ServiceLocator.get(CloudDeviceStorageMap.class).getPlugins().get(String.valueOf(device.getId()));
				final ASPFileBrowser cloudStorageFileBrowser;
				if (cloudStorageSync != null) {
					cloudStorageFileBrowser = cloudStorageSync.getCloudStorageFileBrowser();
				} else {
					cloudStorageFileBrowser = null;
				}
				browser = cloudStorageFileBrowser;
				break;
			}
			default:
				browser = new DefaultFileBrowser();
				break;
		}

		if (browser != null) {
			if (data == null) {
				// The filter is always null here, while showHidden reaches the four-argument init.
				browser.init(root, sort, null, showHidden);
			} else {
				browser.init(data, sort, null, showHidden);
			}
		}

		return browser;
	}
}
