package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/**
 * Declared final, so it cannot be subclassed; its version strings are public constants that can be
 * read without creating an instance.
 */
public final class TracebackFacebook extends n {

    /**
     * Constructor.
     *
     * @param context  Your Android application's context.
     * @param agent    A valid TraceBack Agent instance.
     */
    public TracebackFacebook(Context context, IAgent agent) {
        // Both arguments go to the superclass unchanged; this class adds only the version
        // constants below.
        super(context, agent);
    }

    /** TraceBack's CONNECTOR version */
    public static final String CONNECTOR_VERSION = "4.0.4";
    /** TraceBack's Minimum AGENT version required */
    public static final String MIN_AGENT_VERSION = "4.0.0";

    /** The Minimum Facebook SDK version supported by the integration */
    public static final String SDK_MIN_SUPPORTED_VERSION = "4.22.0";
    /** The Maximum Facebook SDK version supported by the integration */
    public static final String SDK_MAX_SUPPORTED_VERSION = "5.1.0";
}
