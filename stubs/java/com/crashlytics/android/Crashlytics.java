// Plain stand-in for the Crashlytics crash-reporting service, which can't be had here.
// It keeps only what App calls and reports nothing anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
