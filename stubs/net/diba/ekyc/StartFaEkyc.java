package net.diba.ekyc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the eKYC SDK's face-check activity (the SDK and its server are not served). It
 * scans no face and calls no server: it answers at once the way the SDK hands its result back,
 * opening the app's launcher activity again with token and tokenSignature, or with error when
 * tokenValue or serverAddress is empty, and finishes.
 */
public class StartFaEkyc extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tokenValue = getIntent().getStringExtra("tokenValue");
        String serverAddress = getIntent().getStringExtra("serverAddress");
        Intent result = getPackageManager().getLaunchIntentForPackage(getPackageName());
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (tokenValue == null || tokenValue.isEmpty()) {
            result.putExtra("error", "tokenValue is missing");
        } else if (serverAddress == null || serverAddress.isEmpty()) {
            result.putExtra("error", "serverAddress is missing");
        } else {
            result.putExtra("token", URLDecoder.decode(tokenValue, StandardCharsets.UTF_8));
            result.putExtra("tokenSignature", getIntent().getStringExtra("tokenSignature"));
        }
        startActivity(result);
        finish();
    }
}
