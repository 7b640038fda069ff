// Stand-in for the Meta Audience Network SDK, written for this project with only the members the
// providers call.
package com.facebook.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Global settings: test devices and data-processing options. The getters let a test read what
 * the app set.
 */
public class AdSettings {
    private static final List<String> testDevices = new ArrayList<>();
    private static String[] dataProcessingOptions = new String[0];
    private static int dataProcessingOptionsCountry;
    private static int dataProcessingOptionsState;

    private AdSettings() {
    }

    public static synchronized void addTestDevices(Collection<String> deviceIdHashes) {
        for (String id : deviceIdHashes) {
            if (!testDevices.contains(id)) {
                testDevices.add(id);
            }
        }
    }

    public static synchronized List<String> getTestDevices() {
        return new ArrayList<>(testDevices);
    }

    public static synchronized void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static synchronized void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options.clone();
        dataProcessingOptionsCountry = country;
        dataProcessingOptionsState = state;
    }

    public static synchronized String[] getDataProcessingOptions() {
        return dataProcessingOptions.clone();
    }

    public static synchronized int getDataProcessingOptionsCountry() {
        return dataProcessingOptionsCountry;
    }

    public static synchronized int getDataProcessingOptionsState() {
        return dataProcessingOptionsState;
    }
}
