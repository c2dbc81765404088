// Stand-in for the Kochava SDK's tracker class (com.kochava.android.tracker.Feature): only its presence is
// looked up.
package com.kochava.android.tracker;

public class Feature {
}
