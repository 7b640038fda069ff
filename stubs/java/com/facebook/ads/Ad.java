// Stand-in for the Meta Audience Network SDK, written for this project with only the members the
// providers call.
package com.facebook.ads;

/**
 * A loadable ad; passed back to the listener callbacks.
 */
public interface Ad {
    void destroy();
}
