// Stand-in for AdColony's SDK, written for this project with only the members the providers
// call.
package com.adcolony.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app tells about its user: here, the user's interests.
 */
public class AdColonyUserMetadata {
    private final List<String> userInterests = new ArrayList<>();

    public AdColonyUserMetadata addUserInterest(String interest) {
        userInterests.add(interest);
        return this;
    }

    public List<String> getUserInterests() {
        return userInterests;
    }
}
