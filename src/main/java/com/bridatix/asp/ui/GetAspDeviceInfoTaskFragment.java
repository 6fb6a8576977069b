/*
 * A task fragment whose background job loads one device's info as JSON. The device is looked up by
 * the id in the task bundle. A local device's info comes from UtilityPlugin, and any other
 * device's info comes from SlinkDeviceInfoUtils. The outcome is left in fields: the result, or the
 * exception that stopped it. After the job ends, the finished flag is set and notifyStateChanged
 * is called, so readers should check isFinished before using getResult or getError.
 */
package com.bridatix.asp.ui;

import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.sec.pcw.service.utility.UtilityPlugin;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAspDeviceInfoTaskFragment extends AsyncTaskFragment {
    public static final String BUNDLE_DEVICE_ID = "DEVICE_ID";

    private static final Logger logger = LoggerFactory.getLogger(GetAspDeviceInfoTaskFragment.class);

    private JSONObject mResult = null;

    private Exception mError = null;

    private boolean mFinished = false;

    public final JSONObject getResult() {
        return mResult;
    }

    public final Exception getError() {
        return mError;
    }

    public final boolean isFinished() {
        return mFinished;
    }

    @Override
    protected AsyncTask<Bundle, ?, ?> createAsyncTask() {

        // The fields are reset each time a task is created, so the values from an earlier run are
        // not mistaken for the new outcome.
        mResult = null;
        mError = null;
        mFinished = false;

        return new AsyncTask<Bundle, Void, Void>() {

            @Override
            protected Void doInBackground(Bundle... params) {
                try {
                    // A missing id reads as 0. Any id of 0 or below skips the lookup, leaves
                    // device null and throws IllegalStateException, which the catch below stores
                    // in mError.
                    int deviceId = params[0].getInt(BUNDLE_DEVICE_ID, 0);
                    IDevice device = (deviceId > 0) ? DataModel.getInstance().getDeviceById(deviceId) : null;
                    if (device == null) {
                        throw new IllegalStateException("Device id:" + deviceId + " not found.");
                    }

                    if (device.isLocalDevice()) {
                        mResult = new JSONObject(UtilityPlugin.getDeviceInfo());
                    } else {
                        String deviceInfo = SlinkDeviceInfoUtils.getInstance(getActivity()).getDeviceInfo(deviceId);
                        mResult = new JSONObject(deviceInfo);
                    }
                } catch (Exception e) {
                    logger.error("Error getting device info", e);
                    mError = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Set only after the background work has ended, whether it succeeded or failed.
                // Exactly one of result or error is then non-null.
                mFinished = true;
                notifyStateChanged();

            }

        };

    }

}
