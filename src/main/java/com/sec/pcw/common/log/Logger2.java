package com.sec.pcw.common.log;

/** Logger of the camera uploader: the same trace logger as {@link com.sec.pcw.util.Logger2}. */
public class Logger2 extends com.sec.pcw.util.Logger2 {
}
