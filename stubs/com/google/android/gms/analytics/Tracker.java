// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): a type only.
package com.google.android.gms.analytics;

public class Tracker {
}
