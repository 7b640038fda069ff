package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * A reward granted for a completed rewarded video: its name and amount as given by the network.
 */
public class Reward implements Proguard.Keep {
    public static final Reward EMPTY_REWARD = new Reward("", "");

    private final String name;
    private final String amount;

    public Reward(String name, String amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "Reward{name='" + name + "', amount='" + amount + "'}";
    }
}
