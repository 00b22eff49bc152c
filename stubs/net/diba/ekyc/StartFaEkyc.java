package net.diba.ekyc;

import android.app.Activity;

/**
 * Stand-in for the eKYC SDK's face-check activity (the SDK and its server are not served).
 */
public class StartFaEkyc extends Activity {
}
