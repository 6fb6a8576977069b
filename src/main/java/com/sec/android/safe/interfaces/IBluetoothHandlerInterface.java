package com.sec.android.safe.interfaces;

/**
 * Bluetooth link events that BluetoothCallbackHandler forwards to an easy-setup screen.
 */
public interface IBluetoothHandlerInterface {

	void onMessageDeviceName(String deviceName);

	void onMessageRead(String readMessage);

	void onMessageToast(String toast);

	void onMessageWrite(String writeMessage);

	void onStateConnected();

	void onStateConnecting();

	void onStateDisconnected();

	void onRequestTimeout();

	void onStateListen();

	void onStateNone();
}
