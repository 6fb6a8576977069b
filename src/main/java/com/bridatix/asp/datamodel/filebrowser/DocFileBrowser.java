/*
 * Presents a remote device's documents as a single level under a root whose path is "/". Each
 * listing, whatever directory is passed, fetches the whole document list over NTS and marks every
 * entry as a child of that directory's path. No directory has a parent and deletion is refused.
 * Only a directory's path is saved, and read rebuilds a bare file from it.
 */
package com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.nts.NTSUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the documents of a remote ASP device over NTS as one flat list: GET
 * api/pCloud/device/documents answers {"files":[{"name","path","size","lastModified","mimeType","displayName"}]}.
 */
public class DocFileBrowser extends ListFileBrowser<DocFile> {

    private final Device device;

    public DocFileBrowser(Device device) {
        this.device = device;
    }

    @Override
    protected DocFile getRoot() {
        final DocFile root = new DocFile();
        root.setPath("/");
        return root;
    }

    @Override
    protected List<DocFile> list(DocFile directory) throws IOException {
        final List<DocFile> files = new ArrayList<DocFile>();
        try {
            // The directory is not part of the request, so every listing fetches the same full
            // document list.
            final JSONObject listing = ServiceLocator.get(NTSUtils.class).executeJSONGetRequest(device, "api/pCloud/device/documents");
            // A null response gives an empty list, and a missing files array leaves entries null,
            // which the loop also treats as empty.
            final JSONArray entries = listing == null ? new JSONArray() : listing.optJSONArray("files");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                final DocFile file = new DocFile();
                file.setName(entry.optString("name"));
                file.setPath(entry.optString("path"));
                // The parent path comes from the directory passed in, not from the entry's own
                // path.
                file.setParentPath(directory.getPath());
                file.setLength(entry.optLong("size"));
                file.setLastModified(entry.optLong("lastModified"));
                // mimeType and displayName default to null when absent, unlike name and path,
                // which default to optString's empty string.
                file.setMimeType(entry.optString("mimeType", null));
                file.setDisplayName(entry.optString("displayName", null));
                files.add(file);
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable document list from " + device.getDisplayName(), e);
        }
        return files;
    }

    @Override
    protected DocFile parentOf(DocFile directory) {
        // The flat list has no level above any directory.
        return null;
    }

    @Override
    protected boolean delete(DocFile file) {
        return false;
    }

    @Override
    protected void write(DocFile directory, DataOutput out) throws IOException {
        // Only the path is written; read mirrors this with readUTF, so the two must change
        // together.
        out.writeUTF(directory.getPath());
    }

    @Override
    protected DocFile read(DataInput in) throws IOException {
        final DocFile root = new DocFile();
        root.setPath(in.readUTF());
        return root;
    }
}
