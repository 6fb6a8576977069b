package com.sec.pcw.sg.util;

/** Logger of the share-via agent: the agent's {@link com.sec.pcw.util.Logger}. */
public class Logger extends com.sec.pcw.util.Logger {
}
