/*
 * Stand-in for the SStream content SDK's sstream.lib.IntentPayloadReader (the magazine app's story
 * library; not available). The magazine app opens a story's landing screen with its payload.
 */
package sstream.lib;

import android.content.Intent;

public class IntentPayloadReader {

	public static final String EXTRA_PAYLOAD = "sstream.lib.extra.PAYLOAD";

	public static String readPayload(Intent intent) {
		return intent.getStringExtra(EXTRA_PAYLOAD);
	}
}
