/*
 * Exposes a native library through one lazily created shared instance whose methods are all
 * native: data and file encryption and decryption, plus generating and parsing session messages,
 * tokens and acknowledgements keyed by an id string. The static initializer loads the library when
 * the class is first initialized. A missing library therefore fails with UnsatisfiedLinkError
 * before getInstance can return. Callers obtain the object from getInstance and invoke the native
 * methods on it.
 */
package com.sec.android.safe;

import strings.StringDecoder;

public class SecSecureFileTransferClientUnitJNI
{
    static {
        // Runs once at class initialization. The name handed to System.loadLibrary is produced by
        // StringDecoder at run time.
        SecSecureFileTransferClientUnitJNI.LIB_NAME = "";
        SecSecureFileTransferClientUnitJNI.LIB_NAME = StringDecoder.decode(SecSecureFileTransferClientUnitJNI.LIB_NAME, '\u00bb');
        SecSecureFileTransferClientUnitJNI.mSecSecureDataTransferUnitJNI = null;
        System.loadLibrary(StringDecoder.decode("", '\u00d4'));
    }
    
    private static String LIB_NAME;
    private static SecSecureFileTransferClientUnitJNI mSecSecureDataTransferUnitJNI;
    
    private SecSecureFileTransferClientUnitJNI() {
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance. Every later call
     * returns that same object.
     */
    public static synchronized SecSecureFileTransferClientUnitJNI getInstance() {
        if (null == SecSecureFileTransferClientUnitJNI.mSecSecureDataTransferUnitJNI) {
            SecSecureFileTransferClientUnitJNI.mSecSecureDataTransferUnitJNI = new SecSecureFileTransferClientUnitJNI();
        }
        return SecSecureFileTransferClientUnitJNI.mSecSecureDataTransferUnitJNI;
    }
    
    /**
     * Byte arrays are passed together with an explicit length, and the Java side does not check
     * that length against the array size.
     */
    public native byte[] EncryptData(final String id, final byte[] data, final int length);
    
    public native byte[] DecryptData(final String id, final byte[] data, final int length);
    
    public native int EncryptSecureData(final String id, final String input, final String output);
    
    public native int DecryptSecureData(final String id, final String input, final String output);
    
    public native byte[] SPCGeneratorServerHello(final int type, final int mode, final int version, final String id, final String peer);
    
    public native int SPCCreateSecureSession(final String id, final String peer, final int mode);
    
    public native boolean SPCIsTokenExist(final String id);
    
    public native int SPCStoreToken(final byte[] data, final int length, final String id);
    
    public native int SPCTerminateSecureSession(final String id);
    
    public native byte[] SPCParseRecordMsg(final byte[] data, final int length, final String id);
    
    public native byte[] SPCGeneratorRecordMsg(final byte[] data, final int length, final String id);
    
    public native int SPCParseClientHello(final int type, final byte[] data, final int length, final String id);
    
    public native byte[] SPCGenerateInitialSetup(final int type, final int mode, final String id);
    
    public native int SPCParseAckMsg(final byte[] data, final int length, final String id);
    
    public native byte[] SPCGeneratorAckMsg(final String id, final int type);
    
    public native byte[] SPCGeneratorTokenReq(final byte[] data, final int length, final String id);
    
    public native byte[] SPCGeneratorTokenValidationReq(final byte[] data, final int length, final String id);
    
    public native byte[] SPCGeneratorServerAck(final int type, final String id);
    
    public native int SPCParseClientAck(final int type, final byte[] data, final int length, final String id);
}
