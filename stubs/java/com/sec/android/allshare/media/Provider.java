// Stand-in for the DLNA framework's media server client (com.sec.android.allshare.media.Provider); outside SDK.
// A plain media server: it serves the folders and items it is given (addItem) and answers browse and search
// through the app's listeners on its own thread (callers wait for the answer on theirs).
package com.sec.android.allshare.media;

import android.os.Handler;
import android.os.HandlerThread;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.Item;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Provider extends Device {

    public interface IProviderBrowseResponseListener {
        void onBrowseResponseReceived(ArrayList<Item> items, int startIndex, int requestCount, Item folder,
                boolean endOfItems, ERROR error);
    }

    public interface IProviderSearchResponseListener {
        void onSearchResponseReceived(ArrayList<Item> items, int startIndex, int count, SearchCriteria criteria,
                boolean endOfItems, ERROR error);
    }

    private static Handler sHandler;

    private final Item mRoot = Item.createFolder("Root", true);
    private final Map<Item, List<Item>> mChildren = new IdentityHashMap<Item, List<Item>>();
    private IProviderBrowseResponseListener mBrowseListener;
    private IProviderSearchResponseListener mSearchListener;

    /** A media server on the network; tell the finder about it with DeviceFinder.addDevice. */
    public Provider(String id, String name, String ipAddress) {
        super(DeviceType.DEVICE_PROVIDER, id, name, name, ipAddress, "wlan0");
        mChildren.put(mRoot, new ArrayList<Item>());
    }

    private static synchronized Handler handler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("allshare-provider");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    /** Puts an item (or a folder made with Item.createFolder) into a folder of this server. */
    public synchronized void addItem(Item folder, Item item) {
        List<Item> children = mChildren.get(folder);
        if (children == null || item == null) {
            throw new IllegalArgumentException("not a folder of this server");
        }
        children.add(item);
        if (item.getType() == Item.MediaType.ITEM_FOLDER) {
            mChildren.put(item, new ArrayList<Item>());
        }
    }

    public Item getRootFolder() {
        return mRoot;
    }

    /**
     * In this stub, browse reads only the folders and items that were given through addItem. The
     * AllShare provider instead asks the remote media server for the folder's contents.
     */
    public void browse(final Item folder, final int startIndex, final int requestCount) {
        final ArrayList<Item> page = new ArrayList<Item>();
        final boolean end;
        final ERROR error;
        synchronized (this) {
            List<Item> children = folder != null ? mChildren.get(folder) : null;
            if (children == null || startIndex < 0 || requestCount < 0) {
                error = ERROR.FAIL;
                end = true;
            } else {
                int to = Math.min(children.size(), startIndex + requestCount);
                if (startIndex < to) {
                    page.addAll(children.subList(startIndex, to));
                }
                end = to >= children.size();
                error = ERROR.SUCCESS;
            }
        }
        final IProviderBrowseResponseListener listener = mBrowseListener;
        if (listener != null) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onBrowseResponseReceived(page, startIndex, requestCount, folder, end, error);
                }
            });
        }
    }

    public void search(final SearchCriteria criteria, final int startIndex, int requestCount) {
        final ArrayList<Item> page = new ArrayList<Item>();
        final boolean end;
        synchronized (this) {
            List<Item> found = new ArrayList<Item>();
            for (List<Item> children : mChildren.values()) {
                for (Item item : children) {
                    if (item.getType() != Item.MediaType.ITEM_FOLDER && criteria != null && criteria.matches(item)) {
                        found.add(item);
                    }
                }
            }
            int from = Math.max(0, startIndex);
            int to = Math.min(found.size(), from + Math.max(0, requestCount));
            if (from < to) {
                page.addAll(found.subList(from, to));
            }
            end = to >= found.size();
        }
        final ERROR error = criteria != null ? ERROR.SUCCESS : ERROR.FAIL;
        final IProviderSearchResponseListener listener = mSearchListener;
        if (listener != null) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSearchResponseReceived(page, startIndex, page.size(), criteria, end, error);
                }
            });
        }
    }

    public void setBrowseItemsResponseListener(IProviderBrowseResponseListener listener) {
        mBrowseListener = listener;
    }

    public void setSearchResponseListener(IProviderSearchResponseListener listener) {
        mSearchListener = listener;
    }
}
