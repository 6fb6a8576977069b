package com.sec.pcw.service.allshare;

import com.sec.android.allshare.Item;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The folders of the last browse of a media server, by the numeric ids the plugin hands out (a browse request names
 * a folder by such an id): the folders listed in the current folder, the current folder and its parent.
 */
public class BrowseCache {
    private static final HashMap<Integer, Item> folders = new HashMap<Integer, Item>();
    private static final HashMap<Item, Integer> ids = new HashMap<Item, Integer>();
    private static int nextId = 1;
    private static Item currentFolder;
    private static Item parentFolder;

    /** A fresh browse from the root. */
    public static synchronized void resetCache() {
        clearFolderMap();
        ids.clear();
        nextId = 1;
        currentFolder = null;
        parentFolder = null;
    }

    /** The id of a folder (a new one the first time). */
    static synchronized int idOf(Item folder) {
        Integer id = ids.get(folder);
        if (id == null) {
            id = nextId++;
            ids.put(folder, id);
        }
        return id;
    }

    public static synchronized Item findFolder(String objectId) {
        try {
            return folders.get(Integer.valueOf(objectId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static synchronized void clearFolderMap() {
        folders.clear();
    }

    /** Remembers the folders among the listed items. */
    public static synchronized void putItems(ArrayList<Item> items) {
        for (Item item : items) {
            if (item.getType() == Item.MediaType.ITEM_FOLDER) {
                folders.put(idOf(item), item);
            }
        }
    }

    public static synchronized void setCurrentFolder(Item folder) {
        if (folder != currentFolder) {
            parentFolder = currentFolder;
            currentFolder = folder;
        }
    }

    public static synchronized Item getCurrentFolder() {
        return currentFolder;
    }

    public static synchronized Item getParentFolder() {
        return parentFolder;
    }

    public static synchronized int getCurrentId() {
        return currentFolder == null ? -1 : idOf(currentFolder);
    }

    public static synchronized int getParentId() {
        return parentFolder == null ? -1 : idOf(parentFolder);
    }
}
