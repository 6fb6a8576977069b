package com.sec.pcw.server.event;

/** Device events the server can be told of, and how they are handed on. */
public class EventDefinitions {

    public enum EventType {
        DMRLIST, PEERLIST, NETWORKSTATUS, MEMORYSTATUS, EXTERNAL_MOUNTED, EXTERNAL_UNMOUNTED, SCREEN_ON, SCREEN_OFF,
        FILETRANSFERSTATUS, HYBRIDAPP_NORMAL_EXIT, HYBRIDAPP_FOREGROUND, HYBRIDAPP_BACKGROUND
    }

    public enum EventMethod {
        INTENT
    }
}
