package com.dralatec.traceback;

import com.dralatec.traceback.i.cs;

/**
 * See {@link cs} for more info.
 */
public class CreativeInfo extends cs {
}
