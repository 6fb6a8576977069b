/*
 * Holds shared push constants: the push type names and the enumeration of numeric SPP result
 * codes. Callers turn a raw code into a constant with fromValue, which looks it up in a map filled
 * once when the enum is initialised.
 */
package com.sec.pcw.service.push.util;

import java.util.TreeMap;

public final class PushConst {
    public static final class PushTypes {
        /**
         * Lists the push type names; "SPP" matches the type string that SPPReceiver passes to
         * PushRegistry.
         */
        public static final String[] types = {"SPP", "GCM"};
    }


    /**
     * Codes below zero, zero, 1000 and the 2000, 3000 and 4000 ranges each get their own constant.
     * Every value is distinct, so the lookup map is one-to-one.
     */
    public static enum SPPErrorCode {
        UNDEFINED(0),
        TIMEOUT(-1),
        NETWORK_NOT_AVAILABLE(-2),
        PROVISIONING_DATA_EXISTS(-100),
        INITIALIZATION_ALREADY_COMPLETED(-102),
        PROVISIONING_FAIL(-103),
        INITIALIZATION_FAIL(-104),
        APPLICATION_ALREADY_DEREGISTRATION(-105),
        SUCCESS(1000),
        UNKOWN_MESSAGE_TYPE(2000),
        UNEXPECTED_MESSAGE(2001),
        INTERNAL_SERVER_ERROR(2002),
        INTERRUPTED(2003),
        BAD_REQUEST_FOR_PROVISION(3000),
        FAIL_TO_AUTHENTICATE(3001),
        INVALID_DEVICE_TOKEN_TO_REPROVISION(3002),
        PROVISION_EXCEPTION(3003),
        CONNECTION_MAX_EXCEEDED(4000),
        INVALID_STATE(4001),
        INVALID_DEVICE_TOKEN(4002),
        INVALID_APP_ID(4003),
        INVALID_REG_ID(4004),
        RESET_BY_NEW_INITIALIZATION(4005),
        REPROVISIONING_REQUIRED(4006),
        REGISTRATION_FAILED(4007),
        DEREGISTRATION_FAILED(4008),
        WRONG_DEVICE_TOKEN(4009),
        WRONG_APP_ID(4010),
        WRONG_REG_ID(4011),
        UNSUPPORTED_PING_SPECIFICATION(4012);

        /**
         * Filled in the static block below, which runs after all constants exist, so values() is
         * complete there.
         */
        private static TreeMap<Integer, SPPErrorCode> codesByValue = new TreeMap<Integer, SPPErrorCode>();

        static {
            for (SPPErrorCode enumeration : SPPErrorCode.values())
                codesByValue.put(enumeration.mValue, enumeration);
        }

        private final int mValue;

        SPPErrorCode(int value) {
            this.mValue = value;
        }

        public final int getValue() {
            return mValue;
        }

        /**
         * Any value without a constant maps to UNDEFINED. For example, fromValue(4002) gives
         * INVALID_DEVICE_TOKEN, while fromValue(5) gives UNDEFINED, the same as fromValue(0).
         */
        public static SPPErrorCode fromValue(int value) {
            SPPErrorCode code = codesByValue.get(value);
            return code == null ? UNDEFINED : code;
        }
    }
}
