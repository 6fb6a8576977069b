package com.sec.pcw.service.utility;

import com.bridatix.asp.datamodel.IDevice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class holding protocol extensions created by PCS implementations for use in communication
 */
@SuppressWarnings({"ClassWithOnlyPrivateConstructors", "PublicInnerClass"})
public final class ASP15SyncProtocol {

    /** The boolean key telling whether the device is a TS server */
    public static final String IS_TS_SERVER_KEY = "isTSServer";

    // The two maps must stay exact inverses: a media type added to one must be added to the other,
    // or lookups in one direction return null for it.
    private static final Map<IDevice.SyncedMediaType, String> DEVICE_SYNCED_MEDIA_TYPE_TO_PROTOCOL_MEDIA_TYPE_MAP;
    private static final Map<String, IDevice.SyncedMediaType> PROTOCOL_MEDIA_TYPE_TO_DEVICE_SYNCED_MEDIA_TYPE_MAP;

    static {
        Map<IDevice.SyncedMediaType, String> deviceToProtocolMap = new HashMap<IDevice.SyncedMediaType, String>();
        deviceToProtocolMap.put(IDevice.SyncedMediaType.AUDIO, Common.MediaTypeNames.AUDIO);
        deviceToProtocolMap.put(IDevice.SyncedMediaType.IMAGES, Common.MediaTypeNames.IMAGES);
        deviceToProtocolMap.put(IDevice.SyncedMediaType.VIDEOS, Common.MediaTypeNames.VIDEOS);
        deviceToProtocolMap.put(IDevice.SyncedMediaType.DOCUMENTS, Common.MediaTypeNames.DOCUMENTS);
        // Wrapped as unmodifiable so callers of the static lookups cannot change the mapping
        // shared across the process.
        DEVICE_SYNCED_MEDIA_TYPE_TO_PROTOCOL_MEDIA_TYPE_MAP = Collections.unmodifiableMap(deviceToProtocolMap);

        Map<String, IDevice.SyncedMediaType> protocolToDeviceMap = new HashMap<String, IDevice.SyncedMediaType>();
        protocolToDeviceMap.put(Common.MediaTypeNames.AUDIO, IDevice.SyncedMediaType.AUDIO);
        protocolToDeviceMap.put(Common.MediaTypeNames.IMAGES, IDevice.SyncedMediaType.IMAGES);
        protocolToDeviceMap.put(Common.MediaTypeNames.VIDEOS, IDevice.SyncedMediaType.VIDEOS);
        protocolToDeviceMap.put(Common.MediaTypeNames.DOCUMENTS, IDevice.SyncedMediaType.DOCUMENTS);
        PROTOCOL_MEDIA_TYPE_TO_DEVICE_SYNCED_MEDIA_TYPE_MAP = Collections.unmodifiableMap(protocolToDeviceMap);
    }

    /** Names of media type sets that we synchronize. */
    interface Common {
        public interface MediaTypeNames {
            /**
             * These strings are the protocol values, and MediaTypesValues inherits them, so
             * editing one changes what is sent and matched on the wire.
             */
            public static final String  AUDIO                       = "Music";
            public static final String  IMAGES                      = "Photo";
            public static final String  VIDEOS                      = "Video";
            public static final String  DOCUMENTS                   = "Document";
        }
    }

    public static class DeviceInfoResponseHelpers {

        /**
         * Returns the device synced media type for a protocol MediaTypes value
         *
         * @param mediaTypesValue protocol MediaTypes value
         *
         * @return the device synced media type, or <code>null</code> if none matches <code>mediaTypesValue</code>
         */
        public static IDevice.SyncedMediaType getDeviceSyncedMediaTypeForMediaTypesValue(String mediaTypesValue) {
            // Matching is exact and case-sensitive, so "music" finds nothing. An unknown or null
            // value gives null and is not an error.
            return PROTOCOL_MEDIA_TYPE_TO_DEVICE_SYNCED_MEDIA_TYPE_MAP.get(mediaTypesValue);
        }

        /**
         * Returns the protocol MediaTypes value for a device synced media type
         *
         * @param mediaType device synced media type
         *
         * @return the protocol MediaTypes value, or <code>null</code> if none are found for <code>mediaType</code>
         */
        public static String getMediaTypesValueForDeviceSyncedMediaType(IDevice.SyncedMediaType mediaType) {
            // A SyncedMediaType with no entry above, or null, gives null, so callers must handle
            // that.
            return DEVICE_SYNCED_MEDIA_TYPE_TO_PROTOCOL_MEDIA_TYPE_MAP.get(mediaType);
        }
    }

    /** Device information attributes of the device info response. */
    public interface DeviceInfoResponse {
        public static final String  CAPABILITIES = "zCapabilities";
        public class CapabilitiesItems {
            public static final String SUPPORTS_PUSH_NOTIFICATIONS = "supportsPush";
            /**
             * Empty on purpose: it only re-exports the Common.MediaTypeNames constants under the
             * capabilities namespace, so both always hold the same values.
             */
            public interface MediaTypesValues extends Common.MediaTypeNames {}
            public static final String MEDIA_TYPES = "mediaTypes";
            public static final String SYNC_SERVER = "syncServer";
            public static final String SUPPORTS_3BOX_TRANSFER = "3boxTransferDevice";
            public static final String SUPPORTS_3BOX_STORAGE_TRANSFER = "3boxTransferStorage";
            public static final String SUPPORTS_AUTO_ARCHIVE = "AutoArchive";
            public static final String SUPPORTS_DOCUMENTS_TAB = "DocumentTab";
        }
    }
}
