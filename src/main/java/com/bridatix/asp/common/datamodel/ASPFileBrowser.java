/*
 * A generic, index-based browser over one directory of ASPFile entries. A caller initializes it
 * either from a file or from a DataInput, giving a sort type and a name filter. It can then sort,
 * filter, read entries by index, select and delete entries, and notify DataSetObservers. Methods
 * that throw InterruptedException may block. getFileNonBlocking offers index access without that
 * exception. destroy ends its use.
 */
package com.bridatix.asp.common.datamodel;

import android.database.DataSetObserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public interface ASPFileBrowser<T extends ASPFile> {

    public void serializeCurrentDirectory(DataOutput out) throws IOException;

    /**
     * The overloads that take a preserveSelections flag decide whether existing selections survive
     * a new initialization.
     */
    public void init(T file, ASPFileSortType sortType, String filter) throws InterruptedException, IOException;

    public void init(T file, ASPFileSortType sortType, String filter, boolean preserveSelections) throws InterruptedException, IOException;

    public void init(DataInput in, ASPFileSortType sortType, String filter) throws InterruptedException, IOException;

    public void init(DataInput in, ASPFileSortType sortType, String filter, boolean preserveSelections) throws InterruptedException, IOException;

    public void sort(ASPFileSortType sortType) throws InterruptedException, IOException;

    public void filter(String filter) throws InterruptedException, IOException;

    public int getCount();

    public T getFile(int index) throws InterruptedException, IOException;

    /**
     * Unlike getFile, it declares neither InterruptedException nor IOException.
     */
    public T getFileNonBlocking(int index);

    public boolean deleteFileAtIndex(int index) throws InterruptedException;

    public ArrayList<T> deleteSelectedFiles() throws InterruptedException;

    public void setSelected(int index, boolean isSelected);

    public boolean isSelected(int index);

    public void selectAll();

    public void deselectAll();

    public boolean isAllSelected();

    public Iterator<Integer> getSelectedFileIndexes();

    public T getCurrentDirectory();

    public T getParentDirectory();

    public void destroy();

    public String getCurrentDirectoryAbsolutePath();

    public void registerDataSetObserver(DataSetObserver observer);

    public void unregisterDataSetObserver(DataSetObserver observer);
}
