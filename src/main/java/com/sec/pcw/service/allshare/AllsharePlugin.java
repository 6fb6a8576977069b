/*
 * Connects callers to the AllShare framework for device discovery and for listing or searching
 * media on a provider, and returns the results as response strings built by ErrorResponder and
 * SearchResultConverter. The framework answers asynchronously. Each listing method registers a
 * response listener on a Provider, starts a browse or search while holding a local lock, and waits
 * up to 250 seconds for the listener to notify it. Before notifying, a listener may issue further
 * requests to gather more pages. Pages gather in static lists shared across calls, and BrowseCache
 * keeps the current and parent folders so later browse calls can resolve folder ids. getItemList
 * also treats device_Provider as a single-user slot and waits for it to be empty before claiming
 * it.
 */
package com.sec.pcw.service.allshare;

import android.util.Log;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.DeviceFinder;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.Item;
import com.sec.android.allshare.extension.DeviceChecker;
import com.sec.android.allshare.media.Provider;
import com.sec.android.allshare.media.SearchCriteria;
import com.sec.pcw.util.DLNAUtils;
import com.sec.pcw.log.Logger;

import java.util.ArrayList;

public class AllsharePlugin {
    private static final String TAG = "AllsharePlugin";

    public static enum MediaKind {
        AUDIO, VIDEO, PHOTO
    }

    public static final int DEFAULT_REQUEST_SIZE = 100;
    /**
     * Read once when the class loads. The entry points that check it return the -99999 error
     * response without calling the framework when it is false.
     */
    private static boolean isRunningASFService = AllShareHelper.isServiceRunning();
    /**
     * Provider currently claimed by getItemList. A non-null value means another request holds it,
     * and getItemList sets it back to null on each path that finishes after claiming it.
     */
    private static volatile Provider device_Provider = null;
    /**
     * Gathers search pages across listener callbacks. getSearchList rebuilds it when it is null or
     * the request starts at offset 0, and otherwise reuses it so later slices are served from
     * results already gathered.
     */
    private static ArrayList<Item> searchMediaContent = null;
    /**
     * Gathers browse batches across listener callbacks. browseItemList sets it to null when it
     * reaches its end, so the next such call starts a fresh browse.
     */
    private static ArrayList<Item> cacheBrowseContent = null;
    /**
     * Start index of the next search page that the getSearchList listener requests.
     */
    private static int nextIndexForSearch;
    /**
     * endOfItems from the latest search response in getItemList. It is reset to false at the start
     * of each call.
     */
    private static boolean global_endOfItems;
    /**
     * End-of-items flag from the last browse batch stored in BrowseCache. It is passed to
     * makeBrowseList.
     */
    private static boolean global_browseEndOfItems;

    /***
     * Discover the devices on allshare.
     *
     * @param deviceType
     *         : The specific device type.
     * @return device list response, or null if the device type is invalid.
     */

    public static String discoverDevices(String deviceType) {
        ArrayList<Device> resultContainDeviceList = null;
        Device.DeviceType device_Type;
        /**
         * Report Error and Return, if AllShareFramework is not started.
         */
        if (isRunningASFService == false) {
            return ErrorResponder.makeErrorCode("-99999");
        }
        /*****************************************************************
         * Step 1. parse DeviceType
         *****************************************************************/
        DLNAUtils.log(TAG, "[allshare discover Devices]");
        DLNAUtils.log(TAG, "\tdeviceType - " + deviceType);

        // An invalid type returns null rather than an error response, so callers must handle a
        // null result.
        if (DeviceTypeParser.isInvalidType(deviceType)) {
            DLNAUtils.log(TAG, "[Error] DeviceType Type Error", Log.ERROR);
            return null;
        }

        // Upper-casing first lets names in lower or mixed case map to the same device type.
        device_Type = DeviceTypeParser.toDeviceType(deviceType.toUpperCase());
        /*****************************************************************
         * Step 2. Get device list from allshare framework
         *****************************************************************/
        DeviceFinder deviceFinder = AllShareHelper.getDeviceFinder();
        if (deviceFinder == null) {
            DLNAUtils.log(TAG, "[ERROR] Fail Get allshare Framework Devicelist", Log.ERROR);
            return ErrorResponder.makeTypedError("DEVICEFINDER", "ERROR", "NO DeviceFinder");
        }

        ArrayList<Device> devices = AllShareHelper.getDevices(device_Type);
        // A missing or empty list triggers a single refresh and one more query. There is no retry
        // loop.
        if (devices == null || devices.size() == 0) {
            AllShareHelper.refreshDevices(device_Type);
            devices = AllShareHelper.getDevices(device_Type);
        }
        if (devices != null && devices.size() != 0) {
            resultContainDeviceList = DeviceChecker.getDeviceCheckedList(devices);
        }

        // When no devices are found, an empty list is still formatted, so the caller gets a
        // device-list response with no entries instead of an error.
        if (resultContainDeviceList == null) {
            DLNAUtils.log(TAG, "[ERROR] Fail Get allshare Framework Devicelist", Log.ERROR);
            resultContainDeviceList = new ArrayList<Device>();
        }

        return ErrorResponder.makeDeviceList(resultContainDeviceList, device_Type);
    }

    /***
     * Deprecated; always returns an error response.
     */
    public static String playNativePlayer(String deviceUuid, String webDavURI) {
        return ErrorResponder.makeError("-999",
                "Call DEPRECATED Funcion");
    }

    /***
     * Deprecated; always returns an error response.
     */
    public static String commandToDevice(String deviceUuid, String command, String data, String service) {
        return ErrorResponder.makeError("-999",
                "Call DEPRECATED Funcion");
    }


    /***
     * Get device item list. The results are returned from the remote device
     * specified by the given UUID.
     *
     * @param deviceUuid
     *         : the allshare UUID
     * @param objectID
     *         : browse Object id
     * @return item list response or error response.
     */
    public static String browseItemList(String deviceUuid, String objectID, int offset, int sliceSize) {
        if (!isRunningASFService) {
            return ErrorResponder.makeErrorCode("-99999"); /* Report Error and Return, if AllShareFramework is not started. */
        }
        /***************************************************************************
         * Step 1. Parse Command
         **************************************************************************/
        DLNAUtils.log(TAG, "[getItemList]");
        DLNAUtils.log(TAG, "uuid - " + deviceUuid);
        DLNAUtils.log(TAG, "Uri - " + objectID);
        DLNAUtils.log(TAG, "startIndex - " + offset);
        DLNAUtils.log(TAG, "requestCount - " + sliceSize);

        // A negative request count means paging backwards from the offset
        if (sliceSize < 0) {
            // A negative count pages backwards. For example, offset 10 with count -4 becomes
            // offset 6 with count 4, which covers items 6 to 9. Offset 3 with count -5 would start
            // at -2, so it is clamped to offset 0 with count 3.
            int newOffset = offset + sliceSize;
            if (newOffset < 0) {
                sliceSize = offset;
                offset = 0;
            } else {
                sliceSize = -sliceSize;
                offset = newOffset;
            }
        }

        /***************************************************************************
         * Step 2. Create Browse Query from parse result
         **************************************************************************/
        DeviceFinder deviceFinder = AllShareHelper.getDeviceFinder();
        if (deviceFinder == null) {
            Logger.error(TAG, "[ERROR] Fail Get deviceFinder");
            return ErrorResponder.makeError("-417302", "Fail Get deviceFinder");
        }

        // The lookup covers only provider devices, which is what the cast to Provider below relies
        // on.
        Device device = AllShareHelper.findDevice(deviceFinder, Device.DeviceType.DEVICE_PROVIDER, deviceUuid);
        if (device == null) {
            Logger.debug(TAG, "Don't selected item with uuid-" + deviceUuid);
            return ErrorResponder.makeError("-417303", "Don't selected item with uuid-" + deviceUuid);
        }
        final Provider provider = (Provider) device;
        Item folderItem = null;
        /*****************************************************************
         * Step 3. check items from Cache
         ****************************************************************/
        if (objectID == null || "/".equals(objectID) || objectID.isEmpty()) {
            // A null, empty or "/" id discards all cached folders and restarts from the provider's
            // root folder.
            BrowseCache.resetCache();
            folderItem = provider.getRootFolder();
            Logger.debug(TAG, "Root folder -" + folderItem.hashCode());

        } else {
            // Resolution order: first a folder among the cached items; then the cached parent, if
            // the id matches its id, after which the folder map is cleared; then the cached
            // current folder, if its id matches. In every other case, including when the first
            // lookup found the folder, the folder map is cleared.
            folderItem = BrowseCache.findFolder(objectID);
            try {
                if ((folderItem == null) && (BrowseCache.getParentId() == Integer.parseInt(objectID))) {
                    folderItem = BrowseCache.getParentFolder();
                    Logger.verbose("BrowsedItem", "clearFolderMap");
                    BrowseCache.clearFolderMap();
                } else if ((folderItem == null) && (BrowseCache.getCurrentId() == Integer.parseInt(objectID))) {
                    folderItem = BrowseCache.getCurrentFolder();
                } else {
                    Logger.verbose("BrowsedItem", "clearFolderMap");
                    BrowseCache.clearFolderMap();
                }
            } catch (NullPointerException ne) {
                ne.printStackTrace();
                // A NullPointerException during this lookup is reported as error -517305 (folder
                // not cached) instead of being thrown to the caller.
                return ErrorResponder.makeError("-517305", "Not Cached Request Folder-" + objectID);
            }

        }

        /*****************************************************************
         * Step 4. If target is null
         ****************************************************************/
        if (folderItem == null || folderItem.getType() != Item.MediaType.ITEM_FOLDER) {
            Logger.debug(TAG, "Item made from uri is null or not folder" + objectID);
            return ErrorResponder.makeError("-417308", "Item made from uri is null or not folder" + objectID);
        }
        /*****************************************************************
         * Step 5. Search item from provider and reset items
         ****************************************************************/
        final Object lock = new Object();
        // Local holder that lets the anonymous listener write a result while the reference stays
        // final. Empty text means the listener has reported no error.
        final class ResultHolder {
            private String text = new String();

            public final String getText() {
                return text;
            }

            public final void setText(String text) {
                this.text = text;
            }
        }
        final ResultHolder resultString = new ResultHolder();

        // The listener keeps requesting batches until the gathered size reaches this count or the
        // provider reports the end.
        final int maxCount = sliceSize;
        provider.setBrowseItemsResponseListener(new Provider.IProviderBrowseResponseListener() {
            @Override
            public void onBrowseResponseReceived(ArrayList<Item> containItemList, int startIndex,
                                                 int count, Item currentFolder, boolean endOfItems, ERROR error) {
                Logger.debug(TAG, "onBrowseResponseReceived");
                if (error == ERROR.SUCCESS) {
                    Logger.debug(TAG, "containItemList item size " + containItemList.size());

                    // On the last batch, the gathered items and the current folder are stored in
                    // BrowseCache before the waiting thread is woken, so the response sees them.
                    if (endOfItems) {
                        cacheBrowseContent.addAll(containItemList);
                        BrowseCache.putItems(cacheBrowseContent);
                        BrowseCache.setCurrentFolder(currentFolder);
                        global_browseEndOfItems = endOfItems;
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    } else {
                        cacheBrowseContent.addAll(containItemList);
                        // Follow-up example: if the callback reports startIndex 0 and count 100
                        // but delivers 40 items without the end flag, the next browse starts at 40
                        // and asks for 60.
                        if (cacheBrowseContent.size() < maxCount) {

                            provider.browse(currentFolder, (startIndex + containItemList.size()),
                                    count - containItemList.size());
                        } else {
                            BrowseCache.putItems(cacheBrowseContent);
                            BrowseCache.setCurrentFolder(currentFolder);
                            global_browseEndOfItems = endOfItems;
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                } else {
                    // The error text is stored before the notify. Because the text is no longer
                    // empty, the listing built after the wait does not replace it.
                    resultString.setText(ErrorResponder.makeError("-417304",
                            "[ERROR] Search DMS contents Items [" + error.name() + "]"));
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        });
        // A new browse starts only when there is no accumulator or the request begins at 0.
        // Otherwise the existing accumulator is listed as it is.
        if ((cacheBrowseContent == null) || (offset == 0)) {
            cacheBrowseContent = new ArrayList<Item>();
            try {
                Logger.debug(TAG, "Waiting... Search Contents Items");
                synchronized (lock) {
                    // The browse is issued while the lock is held, and the listener must take the
                    // same lock to notify. So the notify cannot happen before wait releases the
                    // lock. On timeout, whatever was gathered so far is listed.
                    provider.browse(folderItem, offset, sliceSize);
                    lock.wait(250000);
                }
            } catch (InterruptedException e) {
                Logger.warn(TAG, "Exception : " + e.getCause());
            }
        }

        // The whole accumulator is passed along with the cached parent id, the offset and the end
        // flag. No slicing by offset happens here.
        String itemListStingText = ErrorResponder.makeBrowseList(cacheBrowseContent, BrowseCache.getParentId(), offset, global_browseEndOfItems, folderItem.isRootFolder());
        if (itemListStingText == null) {
            itemListStingText = ErrorResponder.makeError("-517304",
                    "Fail  convertItemListToSting");
        }
        if (resultString.getText().isEmpty()) {
            resultString.setText(itemListStingText);
        }
        Logger.debug(TAG, "string" + resultString.getText());

        Logger.debug(TAG, resultString.getText());
        Logger.debug(TAG, "\tjob finished(browseItemList In DMS)");
        // Dropping the accumulator here means the next browseItemList call always issues a new
        // browse.
        cacheBrowseContent = null;
        return resultString.getText();

    }

    /**
     * Runs a keyword search on the given provider, gathering every page into searchMediaContent,
     * then returns only the slice from offset to offset plus sliceSize. A listener error replaces
     * the slice with an error response.
     */
    public static String getSearchList(SearchCriteria condition, Provider provider, int offset, int sliceSize) {
        /*****************************************************************
         * Step 5. Search item from provider and reset items
         ****************************************************************/
        final Object lock = new Object();
        final class ResultHolder {
            private String text = new String();

            public final String getText() {
                return text;
            }

            public final void setText(String text) {
                this.text = text;
            }
        }
        final ResultHolder resultString = new ResultHolder();
        Logger.debug(TAG, "getSearchList ----- start" + offset + "request" + sliceSize + "search::" + condition.getKeyword());
        provider.setSearchResponseListener(new Provider.IProviderSearchResponseListener() {
            @Override
            public void onSearchResponseReceived(ArrayList<Item> containItemList, int startIndex,
                                                 int count, SearchCriteria containSearchCriteria, boolean endOfItems, ERROR error) {
                Logger.debug(TAG, "onSearchResponseReceived");
                if (error == ERROR.SUCCESS) {
                    Logger.debug(TAG, "containItemList item size " + containItemList.size() + endOfItems);
                    // Pages are appended at the end, so each list index matches the item's
                    // absolute index in the search results.
                    searchMediaContent.addAll(searchMediaContent.size(), containItemList);
                    if (!endOfItems) {
                        Logger.debug(TAG, "search again");
                        // The next page starts right after this one and asks for a fixed 200
                        // items. For example, startIndex 0 with count 100 leads to a search from
                        // 100 for 200 items.
                        nextIndexForSearch = startIndex + count;
                        provider.search(containSearchCriteria, nextIndexForSearch, 200);
                    } else {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                } else {
                    resultString.setText(ErrorResponder.makeError("-417304",
                            "[ERROR] Search DMS contents Items [" + error.name() + "]"));
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        });
        // When the offset is above 0 and results already exist, no new search is made, so later
        // pages come from the earlier gathered list.
        if ((searchMediaContent == null) || (offset == 0)) {
            searchMediaContent = new ArrayList<Item>();
            try {
                Logger.debug(TAG, "Waiting... Search Contents Items");
                synchronized (lock) {
                    // The search always starts at 0, whatever the offset, because the slicing
                    // below uses absolute indices into the gathered list.
                    provider.search(condition, 0, sliceSize);
                    lock.wait(250000);
                }
            } catch (InterruptedException e) {
                Logger.warn(TAG, "Exception : " + e.getCause());
            }
        }

        ArrayList<Item> mediaContent = new ArrayList<Item>();
        boolean end = false;
        // Example: offset 90 and size 20 with 100 items gathered gives 110, which is clamped to
        // 100 and marks the end, so items 90 to 99 are returned.
        int indexSize = offset + sliceSize;
        if (indexSize > searchMediaContent.size()) {
            end = true;
            indexSize = searchMediaContent.size();
        }
        for (int i = offset; i < indexSize; i++) {
            try {
                mediaContent.add(searchMediaContent.get(i));
            } catch (IndexOutOfBoundsException e) {
                Logger.debug(TAG, e.getMessage());
            }
        }

        // The total gathered size is passed along with the slice, so the response can report how
        // many results exist overall.
        String itemListStingText = SearchResultConverter.convert(mediaContent, condition, offset, end, searchMediaContent.size());
        if (itemListStingText == null) {
            itemListStingText = ErrorResponder.makeError("-417307",
                    "Fail  convertItemListToSting");
        }
        if (resultString.getText().isEmpty()) {
            resultString.setText(itemListStingText);
        }
        Logger.debug(TAG, resultString.getText());
        Logger.debug(TAG, "\tjob finished(getItemList In DMS)");

        return resultString.getText();


    }
    /**
     * Get device item list. The results are returned from the remote device
     * specified by the given UUID. A non-empty keyword runs a search instead.
     *
     * @param deviceUuid
     *            : the allshare UUID
     * @param mediaKind
     *            : AUDIO, VIDEO or PHOTO
     * @param keyStr
     *            : The search keyword .<br>
     * @param offset
     *            : startIndex
     * @param sliceSize
     *            : requestCount
     * @return item list response or error response.
     */
    public static String getItemList(String deviceUuid, String mediaKind, String keyStr, int offset, int sliceSize) {
        // Reset on every call so a value from an earlier request does not leak into this one.
        global_endOfItems = false;
        if (!isRunningASFService) {
            return ErrorResponder.makeErrorCode("-99999"); /* Report Error and Return, if AllShareFramework is not started. */
        }
        /***************************************************************************
         * Step 1. Parse Command
         **************************************************************************/
        DLNAUtils.log(TAG, "[getItemList]");
        DLNAUtils.log(TAG, "uuid - " + deviceUuid);
        DLNAUtils.log(TAG, "MediaType - " + mediaKind);
        DLNAUtils.log(TAG, "startIndex - " + offset);
        DLNAUtils.log(TAG, "requestCount - " + sliceSize);
        DLNAUtils.log(TAG, "searchKeyword - " + keyStr);

        // A negative request count means paging backwards from the offset
        if (sliceSize < 0) {
            int newOffset = offset + sliceSize;
            if (newOffset < 0) {
                sliceSize = offset;
                offset = 0;
            } else {
                sliceSize = -sliceSize;
                offset = newOffset;
            }
        }

        /****************************************************************************
         * Parse media kind
         ****************************************************************************/
        MediaKind mKind = null;
        if (mediaKind != null) {
            mKind = DeviceTypeParser.toEnum(MediaKind.class, mediaKind);
        }
        // A null media kind, or one that does not convert to AUDIO, VIDEO or PHOTO, is rejected
        // before any device lookup.
        if (mKind == null) {
            Logger.error(TAG, "[Error] MediaType Type Error");
            return ErrorResponder.makeError("-417301", "MediaType Type Error");
        }

        /***************************************************************************
         * Step 2. Create Browse Query from parse result
         **************************************************************************/
        DeviceFinder deviceFinder = AllShareHelper.getDeviceFinder();
        if (deviceFinder == null) {
            Logger.error(TAG, "[ERROR] Fail Get deviceFinder");
            return ErrorResponder.makeError("-417302", "Fail Get deviceFinder");
        }

        Device device = AllShareHelper.findDevice(deviceFinder, Device.DeviceType.DEVICE_PROVIDER, deviceUuid);
        if (device == null) {
            Logger.debug(TAG, "Don't selected item with uuid-" + deviceUuid);
            return ErrorResponder.makeError("-417303", "Don't selected item with uuid-" + deviceUuid);
        }

        // Wait until no other request is using the shared provider
        int retryCount = 0;
        // Waits on the class monitor in 2-second steps while another request holds the provider.
        // The 22nd wait ends the call with error -417308, so the total wait is about 44 seconds.
        // The slot is claimed while the monitor is still held.
        synchronized (AllsharePlugin.class) {
            while (device_Provider != null) {
                try {
                    AllsharePlugin.class.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (retryCount > 20) {
                    return ErrorResponder.makeError("-417308", "Provider Error");
                }
                retryCount++;
            }

            device_Provider = (Provider) device;
        }
        Logger.debug(TAG, "getID : " + device.getID().toString());
        Logger.debug(TAG, "get Provider ip" + device_Provider.getIPAdress());

        /***************************************************************************
        * Step 2-1. Adapter Type
        **************************************************************************/
        Item.MediaType mediaType = null;
        // Maps the requested kind to the framework's item type, which sets the only item-type
        // filter in the search criteria.
        switch(mKind) {
            case PHOTO:
            	mediaType = Item.MediaType.ITEM_IMAGE;
                break;
            case VIDEO:
            	mediaType = Item.MediaType.ITEM_VIDEO;
                break;
            case AUDIO:
            	mediaType = Item.MediaType.ITEM_AUDIO;
                break;
        }
        SearchCriteria searchCriteria;
        searchCriteria = new SearchCriteria.Builder().addItemType(mediaType).setKeyword(keyStr).build();

        // A non-empty keyword goes to getSearchList, which pages through all results. The slot is
        // freed before returning.
        if (!keyStr.isEmpty()) {
            String result;
            result = getSearchList(searchCriteria, device_Provider, offset, sliceSize);
            device_Provider = null;
            return result;
        }

        /*****************************************************************
        * Step 3. Search item from provider and reset items
        ****************************************************************/
        final Object lock = new Object();
        final class ResultHolder {
            private String text = new String();

            public final String getText() {
                return text;
            }

            public final void setText(String text) {
                this.text = text;
            }
        }
        final ResultHolder resultString = new ResultHolder();



        // Without a keyword, only the first response batch is converted and the waiter is woken.
        // No follow-up pages are requested.
        device_Provider.setSearchResponseListener(new Provider.IProviderSearchResponseListener() {
            @Override
            public void onSearchResponseReceived(ArrayList<Item> containItemList, int startIndex,
                                                 int count, SearchCriteria containSearchCriteria, boolean endOfItems, ERROR error) {
                Logger.debug(TAG, "onSearchResponseReceived");
                if (error == ERROR.SUCCESS) {
                    Logger.debug(TAG, "containItemList item size " + containItemList.size());
                    global_endOfItems = endOfItems;
                    String itemListStingText = SearchResultConverter.convert(containItemList, containSearchCriteria, startIndex, global_endOfItems, containItemList.size());
                    if (itemListStingText == null) {
                        itemListStingText = ErrorResponder.makeError("-417307",
                                "Fail  convertItemListToSting");
                    }
                    // Only the first text written is kept, so a late callback cannot overwrite a
                    // result that is already set.
                    if (resultString.getText().isEmpty()) {
                        resultString.setText(itemListStingText);
                    }
                    Logger.debug(TAG, "string" + resultString.getText());

                    synchronized (lock) {
                        lock.notifyAll();
                    }
                } else {
                    resultString.setText(ErrorResponder.makeError("-417304",
                            "[ERROR] Search DMS contents Items [" + error.name() + "]"));
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        });
        Logger.debug(TAG, "start" + offset + "request" + sliceSize + "search::" + searchCriteria.getKeyword());
        try {
            Logger.debug(TAG, "Waiting... Search Contents Items");
            synchronized (lock) {
                // Issued while the lock is held, for the same reason as in browseItemList: the
                // listener's notify cannot come before the wait starts.
                device_Provider.search(searchCriteria, offset, sliceSize);
                lock.wait(250000);
            }
        } catch (InterruptedException e) {
            Logger.warn(TAG, "Exception : " + e.getCause());
        }

        // A timeout or an interrupt leaves the text empty, and that is reported as error -417307.
        if (resultString.getText().isEmpty()) {
            resultString.setText(ErrorResponder.makeError("-417307",
                    "Fail  convertItemListToSting"));
        }
        Logger.debug(TAG, resultString.getText());
        Logger.debug(TAG, "\tjob finished(getItemList In DMS)");

        // Frees the shared provider slot so other getItemList calls waiting in the claim loop can
        // proceed.
        device_Provider = null;

        return resultString.getText();
    }

    /**
     * Get device's IP.
     */
    public static String getDeviceIP(String deviceUuid, Device.DeviceType type) {
        // Returns null when there is no DeviceFinder or no device of the given type with that
        // UUID. This method does not check whether the framework service is running.
        String ip = null;

        DeviceFinder deviceFinder = AllShareHelper.getDeviceFinder();
        if (deviceFinder == null) {
            DLNAUtils.log(TAG, "Can't Found deviceFinder", Log.ERROR);
        } else {
            Device device = AllShareHelper.findDevice(deviceFinder, type, deviceUuid);
            if (device == null) {
                DLNAUtils.log(TAG, "Don't selected item with uuid-" + deviceUuid);
            } else {
                ip = device.getIPAdress();
            }
        }
        return ip;
    }
}
