/*
 * Stand-in for androidx's FragmentActivity (an AAR that Maven cannot put on the class path): the
 * project's screens use it only as an Activity.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
