package com.bridatix.asp.datamodel;

/**
 * File transfer sessions shown in the transfer list.
 */
public class FileTransferSessionsTable extends MediaTable {

    static final class Holder {
        static final FileTransferSessionsTable INSTANCE = new FileTransferSessionsTable();
    }

    private FileTransferSessionsTable() {
        super("fileTransferSessions", "FILE_TRANSFER_SESSIONS", "FILE_TRANSFER_SESSIONS", null);
    }
}
