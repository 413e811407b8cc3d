package com.fenvazo.jcsecurity;

import android.app.Activity;
import android.os.Bundle;

/**
 * How an app uses the library: bind first, then protect with the SHA-1 of the app's release
 * certificate. JcProtect.getSHA1() shows that hash on a signed build.
 */
public class ExampleActivity extends Activity {
    static final String EXPECTED_SHA1 = "0123456789abcdef0123456789abcdef01234567";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bind comes first, since protect compares against the hash that bind kept from this
        // activity.
        JcProtect.bind(this);
        JcProtect.protect(EXPECTED_SHA1);
    }
}
