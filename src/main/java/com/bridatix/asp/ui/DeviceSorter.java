/*
 * Comparators for ordering devices in a list. ALL_DEVICE_COMPARATOR puts web-storage devices after
 * every other device and orders them among themselves by server sort key. All other devices are
 * handed to DEVICE_COMPARATOR, which ranks by local device, then online state, then newest
 * registration, then display name.
 */
package com.bridatix.asp.ui;

import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.util.Comparator;

public class DeviceSorter {
    /**
     * This comparator refers to the two comparators declared below it. Both are static final
     * fields, so they are assigned during class initialisation, before any compare call can run.
     */
    public static final Comparator<IDevice> ALL_DEVICE_COMPARATOR = new Comparator<IDevice>() {
        @Override
        public int compare(IDevice lhs, IDevice rhs) {
            boolean lhsStorage = lhs.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE;
            boolean rhsStorage = rhs.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE;
            if (lhsStorage && rhsStorage) { // both are storage devices
                return STORAGE_DEVICE_COMPARATOR.compare(lhs, rhs);
            } else if (lhsStorage) { // only lhs is storage; storage sorts after devices
                return 1;
            } else if (rhsStorage) { // only rhs is storage
                return -1;
            } else { // neither is storage. Sort by regular criteria
                return DEVICE_COMPARATOR.compare(lhs, rhs);
            }
        }
    };
    
    /**
     * Orders storage devices in ascending order of server sort key. For example, a key of 2 sorts
     * before a key of 5.
     */
    public static final Comparator<IDevice> STORAGE_DEVICE_COMPARATOR = new Comparator<IDevice>() {
        @Override
        public int compare(IDevice lhs, IDevice rhs) {            
            return Integer.valueOf(lhs.getServerSortKey())
                    .compareTo(Integer.valueOf(rhs.getServerSortKey()));
        }
    };

    public static final Comparator<IDevice> DEVICE_COMPARATOR = new Comparator<IDevice>() {
        @Override
        public int compare(IDevice d1, IDevice d2) {
            int rc;
            boolean d1IsLocal = d1.isLocalDevice();
            boolean d2IsLocal = d2.isLocalDevice();
            if (d1IsLocal) { // local device ranks highest.
                rc = -1;
            } else if (d2IsLocal) {
                rc = 1;
            } else {
                boolean d1Online = d1.isPresence();
                boolean d2Online = d2.isPresence();

                // TV should not sort with online devices
                if (d1.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
                    d1Online = false;
                }
                if (d2.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
                    d2Online = false;
                }

                if (d1Online && !d2Online) { // d1 online is "higher rank"
                    rc = -1;
                } else if (!d1Online && d2Online) {
                    rc = 1;
                } else {
                    // device reg date
                    long regDateDiff = d1.getRegistrationDate() - d2.getRegistrationDate();
                    if (regDateDiff > 0) {
                        rc = -1;
                    } else if (regDateDiff < 0) {
                        rc = 1;
                    } else {
                        // device name
                        String d1Name = d1.getDisplayName();
                        String d2Name = d2.getDisplayName();
                        // Devices without a name sort after named ones. Names are compared
                        // ignoring case, so "tv" and "TV" tie at 0.
                        if (d1Name == null) {
                            if (d2Name == null) {
                                rc = 0;
                            } else {
                                rc = 1;
                            }
                        } else {
                            if (d2Name == null) {
                                rc = -1;
                            } else {
                                rc = d1Name.compareToIgnoreCase(d2Name);
                            }
                        }
                    }
                }
            }
            return rc;
        }
    };
}
