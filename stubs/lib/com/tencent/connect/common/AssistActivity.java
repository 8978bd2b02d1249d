// Stand-in for the Tencent QQ SDK (a sign-in service, not rebuilt): the screen the SDK opens for
// QQ's authorization (request 11101). Neither the QQ app nor QQ's servers exist here, so it closes
// at once with no authorization data.
package com.tencent.connect.common;

import android.app.Activity;
import android.os.Bundle;

public class AssistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
