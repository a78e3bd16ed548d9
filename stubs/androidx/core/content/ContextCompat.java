/*
 * Stand-in for androidx's ContextCompat (an AAR that Maven cannot put on the class path).
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
