package com.bridatix.asp.filetransfer;

/**
 * Told about every state and progress change of a transfer.
 */
public interface TransferListener {
    void onTransferStateChanged(TransferStatus status);
}
