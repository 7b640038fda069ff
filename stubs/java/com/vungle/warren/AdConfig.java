package com.vungle.warren;

/**
 * Stand-in for Vungle's SDK, written for this project with only the members the providers call.
 */
public class AdConfig {
}
