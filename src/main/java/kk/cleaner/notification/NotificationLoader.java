/*
 * Gets the suggestion list for both notification screens. When online it posts a form request to a
 * server, parses the JSON reply into NotificationItem objects and saves the list to a file in the
 * app's files directory. Offline, or when the request or parsing fails, it reads the last saved
 * list back. It returns null only when no list could be read from that file.
 */
package kk.cleaner.notification;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import kk.cleaner.util.AppLogger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationLoader {

	public static ArrayList<NotificationItem> load(Activity activity) {
		if (AppLogger.isOnline(activity)) {
			return fetchFromServer(activity);
		} else {
			return loadFromCache(activity);
		}
	}

	/**
	 * Write errors are ignored; the caller returns the fetched list either way.
	 */
	private static void save(ArrayList<NotificationItem> notifications, Activity activity) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(activity.getFilesDir() + "/notification_data"));
			oos.writeObject(notifications);
			oos.close();
		} catch (Exception e) {
		}
	}

	private static ArrayList<NotificationItem> fetchFromServer(Activity activity) {
		ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();
		// The notification_server_url preference can override the server address; otherwise the
		// built-in default is used.
		String url = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("notification_server_url", "http://api.examplesoft.example/mobileAPI/index.php");
		try {
			OkHttpClient client = new OkHttpClient();

			FormBody formBody = new FormBody.Builder()
					.add("Method", "Suggestion")
					.add("AppName", "cheetah_cleaner")
					.build();
			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			Response response = client.newCall(request).execute();

			// Throwing here sends a non-successful reply into the catch below, and so to the
			// cached list.
			if (!response.isSuccessful()) {
				response.close();
				throw new IOException("Unexpected code " + response);
			}

			String output = response.body().string();
			JSONObject obj = new JSONObject(output);
			JSONObject jObj = obj.getJSONObject("output");

			String status = jObj.getJSONObject("Result").getString("status");
			AppLogger.log("TAG", "@@@@@@@@@ output :: " + output);

			// Any other status leaves the list empty, and that empty list is still saved and
			// returned.
			if (status.equals("success")) {
				JSONArray jArray = jObj.getJSONArray("Suggestion");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj2 = jArray.getJSONObject(i);
					NotificationItem item = new NotificationItem();
					item.setTitle(jObj2.getString("Title"));
					item.setDescription(jObj2.getString("Description"));
					item.setLink(jObj2.getString("Link"));
					item.setImagePath(jObj2.getString("ImgPath"));
					// Only the exact string "0" clears the flag; any other value marks the entry
					// as a notification.
					item.setNotification(!jObj2.getString("Notification").equals("0"));
					notifications.add(item);
				}
			}
			save(notifications, activity);
		} catch (Exception e) {
			Log.i("Error", e.toString());
			// A failed fetch falls back to the last saved suggestions, null when there are none.
			return loadFromCache(activity);
		}

		return notifications;
	}

	/**
	 * Returns null when the file is absent or cannot be read back as a list.
	 */
	private static ArrayList<NotificationItem> loadFromCache(Activity activity) {
		try {
			if (new File(activity.getFilesDir() + "/notification_data").exists()) {
				// The streams are closed also when the file can't be read.
				try (FileInputStream in = new FileInputStream(activity.getFilesDir() + "/notification_data");
						ObjectInputStream ois = new ObjectInputStream(in)) {
					return (ArrayList<NotificationItem>) ois.readObject();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
