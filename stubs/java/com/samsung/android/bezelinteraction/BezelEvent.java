// Stand-in for the bezel gesture event (com.samsung.android.bezelinteraction.BezelEvent); outside SDK, a type only.
package com.samsung.android.bezelinteraction;

public class BezelEvent {
}
