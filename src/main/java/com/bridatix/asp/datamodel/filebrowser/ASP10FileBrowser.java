/*
 * Lists one remote folder at a time by asking the device over NTS for the path of the given
 * directory. Each JSON entry becomes a file linked to that directory. A path is rebuilt by walking
 * these parent links up to the root, so those links are the only state tying a listing to its
 * location. Deletion is refused, and directories are saved through the file's own serialization.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses the folders of a remote ASP device over NTS: GET api/pCloud/device/files?path=&lt;path&gt;
 * answers {"files":[{"name","isDirectory","size","lastModified","alias","hidden"}]}.
 */
public class ASP10FileBrowser extends ListFileBrowser<ASP10File> {

    private final Device device;

    public ASP10FileBrowser(Device device) {
        this.device = device;
    }

    @Override
    protected ASP10File getRoot() {
        // The root gets no parent, so pathOf stops at it and uses only its own name.
        final ASP10File root = new ASP10File();
        root.setDirectory();
        return root;
    }

    @Override
    protected List<ASP10File> list(ASP10File directory) throws IOException {
        final List<ASP10File> files = new ArrayList<ASP10File>();
        try {
            // The path is URL-encoded so that slashes and spaces in folder names reach the device
            // intact in the query string.
            final JSONObject listing = ServiceLocator.get(NTSUtils.class).executeJSONGetRequest(device,
                    "api/pCloud/device/files?path=" + URLEncoder.encode(pathOf(directory), "UTF-8"));
            // A null response gives an empty listing. A response without a files array leaves
            // entries null, and the loop condition treats that as empty too.
            final JSONArray entries = listing == null ? new JSONArray() : listing.optJSONArray("files");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                final ASP10File file = new ASP10File();
                // Missing fields fall back to optString's empty string, optLong's zero and
                // optBoolean's false instead of failing the listing.
                file.setName(entry.optString("name"));
                file.setAlias(entry.optString("alias"));
                file.setLength(entry.optLong("size"));
                file.setLastModified(entry.optLong("lastModified"));
                if (entry.optBoolean("isDirectory")) {
                    file.setDirectory();
                }
                if (entry.optBoolean("hidden")) {
                    file.setHidden();
                }
                // The parent link is what lets pathOf and parentOf recover this file's location
                // later.
                file.setParent(directory);
                files.add(file);
            }
        } catch (JSONException e) {
            // A malformed entry, such as a non-object inside files, surfaces as an I/O failure
            // that names the device.
            throw new IOException("Unreadable folder listing from " + device.getDisplayName(), e);
        }
        return files;
    }

    private static String pathOf(ASP10File file) {
        // Recursion joins names from the root down, e.g. root r, child a, grandchild b gives
        // r/a/b.
        return file.getParent() == null ? file.getName() : pathOf(file.getParent()) + "/" + file.getName();
    }

    @Override
    protected ASP10File parentOf(ASP10File directory) {
        return directory.getParent();
    }

    @Override
    protected boolean delete(ASP10File file) {
        // Remote files are never deleted through this browser.
        return false;
    }

    @Override
    protected void write(ASP10File directory, DataOutput out) throws IOException {
        directory.writeTo(out);
    }

    @Override
    protected ASP10File read(DataInput in) throws IOException {
        return ASP10File.readFrom(in);
    }

    @Override
    public String getCurrentDirectoryAbsolutePath() {
        // Null until a current directory exists.
        return getCurrentDirectory() == null ? null : pathOf(getCurrentDirectory());
    }
}
