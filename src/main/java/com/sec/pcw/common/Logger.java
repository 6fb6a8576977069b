package com.sec.pcw.common;

/** Logger of the security add-on: the agent's {@link com.sec.pcw.util.Logger}. */
public class Logger extends com.sec.pcw.util.Logger {
}
