package com.bridatix.asp.ui;

import com.bridatix.asp.datamodel.filebrowser.ASPFileBrowserFactory;

/**
 * A view for listing Legacy document files
 *
 */
public class Legacy1_6DocListFragment extends FileListFragment {
    protected final ASPFileBrowserFactory.ASPFileBrowserType getBrowserType() {
        return ASPFileBrowserFactory.ASPFileBrowserType.DOC_FILE_BROWSER;
    }
}
