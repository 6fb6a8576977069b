package com.sec.pcw.service.message;

import android.telephony.SmsManager;

import java.util.ArrayList;

/** Sends a text message from this phone (split in parts when long): 1 when handed to the radio, 0 when not. */
public class SmsSender {

    public int send(String phoneNumber, String message) {
        if (phoneNumber == null || phoneNumber.isEmpty() || message == null) {
            return 0;
        }
        try {
            SmsManager sms = SmsManager.getDefault();
            ArrayList<String> parts = sms.divideMessage(message);
            sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
            return 1;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
