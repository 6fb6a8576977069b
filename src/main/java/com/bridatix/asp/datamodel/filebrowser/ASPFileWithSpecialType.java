package com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.common.datamodel.ASPFile;

/**
 * Base type for all classes which can have arbitrary special types assigned to them
 * in the case where the type of the object is not otherwise specific enough.
 *
 */
abstract public class ASPFileWithSpecialType implements ASPFile {
    /**
     * Null until set. The accessors are final, so subclasses cannot change how the special type is
     * stored.
     */
    private ASPFileSpecialType specialType;

    public final ASPFileSpecialType getSpecialType() {
        return specialType;
    }

    public final void setSpecialType(ASPFileSpecialType specialType) {
        this.specialType = specialType;
    }
}
