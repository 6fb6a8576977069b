package com.sec.pcw.sg.model;

/** A place a service provider's app can share to: its id (position among them) and its name as shown. */
public class ShareTarget {
    public final int id;
    public final String name;

    public ShareTarget(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
