/*
 * Keeps one directory's children in memory and derives a filtered, sorted view from them. init
 * asks the subclass for the listing and stores it in all. refresh then builds shown from all, and
 * every change of sort, filter or contents goes back through refresh. refresh also clears the
 * selection and notifies the registered observers. The selection holds indexes into shown, so it
 * holds only until the next refresh. Serialization writes and reads just the current directory
 * through the subclass hooks, and a restore lists that directory again.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.AbstractASPFileBrowser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A browser over one directory listing held in memory: subclasses list a directory, find its
 * parent, delete a file and write/read a directory for serialization; this class sorts (folders
 * first), filters by name, keeps the selection and tells observers about changes. Hidden files
 * (names starting with '.') are shown only when asked for at init.
 */
public abstract class ListFileBrowser<T extends ASPFile> extends AbstractASPFileBrowser<T> {

    /**
     * Observers registered from outside; refresh notifies them and destroy drops them all.
     */
    private final DataSetObservable observable = new DataSetObservable();
    /**
     * Indexes into shown, kept in ascending order by the TreeSet. They are cleared on every
     * refresh because an index may then point at a different item.
     */
    private final TreeSet<Integer> selected = new TreeSet<Integer>();
    /**
     * The full listing of currentDirectory as list returned it; shown is always derived from it.
     */
    private List<T> all = new ArrayList<T>();
    /**
     * The filtered and sorted subset that all the index-based methods work on; refresh replaces it
     * as a whole.
     */
    private List<T> shown = new ArrayList<T>();
    private T currentDirectory;
    private ASPFileSortType sortType;
    private String filter;
    private boolean showHidden;

    /** The root listed when init gets no directory. */
    protected abstract T getRoot() throws IOException;

    /**
     * Children of the directory. Deletes later remove items from the returned list, so it has to
     * support remove.
     */
    protected abstract List<T> list(T directory) throws InterruptedException, IOException;

    protected abstract T parentOf(T directory);

    protected abstract boolean delete(T file) throws InterruptedException;

    protected abstract void write(T directory, DataOutput out) throws IOException;

    protected abstract T read(DataInput in) throws IOException;

    @Override
    public void init(T file, ASPFileSortType sortType, String filter, boolean showHidden) throws InterruptedException, IOException {
        this.sortType = sortType;
        this.filter = filter;
        this.showHidden = showHidden;
        // With no directory given, the subclass root is used; if that is also null the listing is
        // empty rather than failing.
        currentDirectory = file != null ? file : getRoot();
        all = currentDirectory == null ? new ArrayList<T>() : list(currentDirectory);
        refresh();
    }

    @Override
    public void init(DataInput in, ASPFileSortType sortType, String filter, boolean showHidden) throws InterruptedException, IOException {
        // Restores the directory written by serializeCurrentDirectory and lists it again; the
        // listing itself is never serialized.
        init(read(in), sortType, filter, showHidden);
    }

    @Override
    public void serializeCurrentDirectory(DataOutput out) throws IOException {
        write(currentDirectory, out);
    }

    @Override
    public void sort(ASPFileSortType sortType) {
        this.sortType = sortType;
        refresh();
    }

    @Override
    public void filter(String filter) {
        this.filter = filter;
        refresh();
    }

    private void refresh() {
        final List<T> list = new ArrayList<T>();
        for (T file : all) {
            // A null name counts as empty: it is not hidden, and only a null or empty filter keeps
            // it.
            final String name = file.getName() == null ? "" : file.getName();
            // Both sides are lower-cased in the default locale, so the filter is a
            // case-insensitive substring match; e.g. filter "Doc" keeps "mydocs.txt", and a null
            // filter keeps every name.
            if ((showHidden || !name.startsWith("."))
                    && (filter == null || name.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault())))) {
                list.add(file);
            }
        }
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                // Directories always come before files, and only items of the same kind reach
                // compareBySort, so a DESC order never moves a file above a folder.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return compareBySort(a, b);
            }
        });
        shown = list;
        // Indexes from before the refresh may now point at other items, so the selection is
        // dropped.
        selected.clear();
        observable.notifyChanged();
    }

    /**
     * Chooses the key from the sort type's constant name. Names starting with DATE compare
     * lastModified, names starting with SIZE compare length, and anything else, including a null
     * sortType, compares names case-insensitively. DATE and SIZE are descending unless the name
     * ends in ASC, while name order is ascending unless it ends in DESC. E.g. a name such as
     * DATE_ASC puts the oldest first.
     */
    private int compareBySort(T a, T b) {
        final String sort = sortType == null ? "" : sortType.name();
        if (sort.startsWith("DATE")) {
            final int byDate = Long.compare(a.lastModified(), b.lastModified());
            return sort.endsWith("ASC") ? byDate : -byDate;
        } else if (sort.startsWith("SIZE")) {
            final int bySize = Long.compare(a.length(), b.length());
            return sort.endsWith("ASC") ? bySize : -bySize;
        }
        // String.valueOf turns a null name into the text "null", so null names sort as that text
        // instead of throwing.
        final int byName = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getName()), String.valueOf(b.getName()));
        return sort.endsWith("DESC") ? -byName : byName;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getFile(int index) {
        return getFileNonBlocking(index);
    }

    @Override
    public T getFileNonBlocking(int index) {
        // Out-of-range indexes give null instead of throwing; getFile uses the same lookup since
        // the list is already in memory.
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    @Override
    public boolean deleteFileAtIndex(int index) throws InterruptedException {
        final T file = getFileNonBlocking(index);
        // A failed delete leaves the listing and the selection untouched and returns false.
        if (file == null || !delete(file)) {
            return false;
        }
        all.remove(file);
        refresh();
        return true;
    }

    @Override
    public ArrayList<T> deleteSelectedFiles() throws InterruptedException {
        final ArrayList<T> failed = new ArrayList<T>();
        // Iterates a copy of the selection. shown is only replaced by the refresh after the loop,
        // so each selected index still points at the item that was picked.
        for (Integer index : new ArrayList<Integer>(selected)) {
            final T file = shown.get(index);
            if (delete(file)) {
                all.remove(file);
            } else {
                failed.add(file);
            }
        }
        // Runs once for the whole batch, so observers see a single change and the selection is
        // cleared even when some deletes failed.
        refresh();
        return failed;
    }

    @Override
    public void setSelected(int index, boolean isSelected) {
        if (isSelected) {
            selected.add(index);
        } else {
            selected.remove(index);
        }
    }

    @Override
    public boolean isSelected(int index) {
        return selected.contains(index);
    }

    @Override
    public void selectAll() {
        for (int i = 0; i < shown.size(); i++) {
            selected.add(i);
        }
    }

    @Override
    public void deselectAll() {
        selected.clear();
    }

    @Override
    public boolean isAllSelected() {
        // An empty view is never all selected; otherwise only the counts are compared, relying on
        // selected holding indexes of shown.
        return !shown.isEmpty() && selected.size() == shown.size();
    }

    @Override
    public Iterator<Integer> getSelectedFileIndexes() {
        // Returns an iterator over a copy, so callers may change the selection while iterating.
        return new ArrayList<Integer>(selected).iterator();
    }

    @Override
    public T getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public T getParentDirectory() {
        return currentDirectory == null ? null : parentOf(currentDirectory);
    }

    @Override
    public void destroy() {
        // Drops all observers and empties both lists; the view stays empty until init runs again.
        observable.unregisterAll();
        all.clear();
        shown.clear();
    }

    @Override
    public String getCurrentDirectoryAbsolutePath() {
        // Falls back to the directory's name; subclasses that know a real path override this.
        return currentDirectory == null ? null : currentDirectory.getName();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
