package com.sec.pcw.log;

/** Logger of the AllShare plugin and the event context: the agent's {@link com.sec.pcw.util.Logger}. */
public class Logger extends com.sec.pcw.util.Logger {
}
