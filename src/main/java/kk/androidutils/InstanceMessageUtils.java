/*
 * Shows a message as a short toast.
 */
package kk.androidutils;

import android.content.Context;
import android.widget.Toast;

public class InstanceMessageUtils {

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
