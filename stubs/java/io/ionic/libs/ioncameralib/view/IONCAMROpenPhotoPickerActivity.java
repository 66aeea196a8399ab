/*
 * Stand-in for the camera library's photo picker activity (its library is served under no name
 * this build can use): only the member CallbackDispatcher calls besides Activity's own.
 */
package io.ionic.libs.ioncameralib.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class IONCAMROpenPhotoPickerActivity extends Activity {
    /**
     * Lets the app read a picked item.
     */
    public void m(Uri uri) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
