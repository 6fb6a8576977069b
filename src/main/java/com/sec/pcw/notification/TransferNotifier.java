package com.sec.pcw.notification;

/** The transfer notifications as a whole; removed when the server stops. */
public class TransferNotifier {
    private static final TransferNotifier instance = new TransferNotifier();

    public static TransferNotifier getInstance() {
        return instance;
    }

    public void cancel() {
        TransferNotificationManager.getInstance().cancelAll();
        PlayerNotificationManager.getInstance().cancelAll();
    }
}
