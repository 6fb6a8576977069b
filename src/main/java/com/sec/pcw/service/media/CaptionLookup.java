package com.sec.pcw.service.media;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the subtitle file that goes with a video: same folder, same base name, a caption extension.
 */
public final class CaptionLookup {

    private static final String[] EXTENSIONS = { ".smi", ".srt", ".sub", ".ass", ".ssa" };

    private CaptionLookup() {
    }

    /**
     * @return {"captionURL": path of the subtitle file below the server root, "captionType": its
     *         extension}, or null when the video has none
     */
    public static JSONObject getCaptionInfo(String videoPath) throws JSONException {
        int dot = videoPath.lastIndexOf('.');
        String base = (dot > videoPath.lastIndexOf('/')) ? videoPath.substring(0, dot) : videoPath;
        for (String extension : EXTENSIONS) {
            File caption = new File(base + extension);
            if (caption.isFile()) {
                // the device web server serves a file under its absolute path
                return new JSONObject().put("captionURL", caption.getAbsolutePath().substring(1))
                        .put("captionType", extension.substring(1));
            }
        }
        return null;
    }
}
