/*
 * Pairs each of four media kinds with new ASPMediaStore objects for its media table and its
 * journal, so a single constant, looked up by its name, gives both.
 */
package com.bridatix.asp.dws.handlers;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * The media types the metadata sync protocol knows, by their protocol name.
 */
enum SyncMediaTypes {
    image(new ASPMediaStore.Images.Media(), new ASPMediaStore.Images.Journal()),
    audio(new ASPMediaStore.Audio.Media(), new ASPMediaStore.Audio.Journal()),
    video(new ASPMediaStore.Video.Media(), new ASPMediaStore.Video.Journal()),
    document(new ASPMediaStore.Documents.Media(), new ASPMediaStore.Documents.Journal());

    /**
     * Package-visible final fields, read directly, with no getters.
     */
    final ASPMediaStore.UriProvider media;
    final ASPMediaStore.JournalColumns journal;

    SyncMediaTypes(ASPMediaStore.UriProvider media, ASPMediaStore.JournalColumns journal) {
        this.media = media;
        this.journal = journal;
    }
}
