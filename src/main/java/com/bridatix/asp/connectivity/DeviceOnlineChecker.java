package com.bridatix.asp.connectivity;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.nts.NTSUtils;

import org.json.JSONException;

import java.io.IOException;

/**
 * Asks a device over NTS whether it is reachable right now (its connection endpoint answers), for
 * when the device list's presence state may be stale.
 */
public class DeviceOnlineChecker {

    private static final int TIMEOUT_MS = 10000;

    public boolean isOnline(IDevice device) {
        try {
            ServiceLocator.get(NTSUtils.class).executeJSONGetRequest(device, "api/pCloud/device/connection", TIMEOUT_MS);
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
