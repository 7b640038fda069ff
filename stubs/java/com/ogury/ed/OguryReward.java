// Stand-in for Ogury's SDK, written for this project with only the members the providers call.
package com.ogury.ed;

/**
 * The reward of an opt-in video: a name and a value.
 */
public class OguryReward {
    private final String name;
    private final String value;

    public OguryReward(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
