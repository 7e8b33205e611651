/*
 * Stand-in for the ad service's request; it carries nothing, since no server is asked.
 */
package com.google.ads;

public class AdRequest {
}
