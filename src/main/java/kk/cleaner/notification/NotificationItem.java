/*
 * Holds one server entry: title, description, image path, link and a notification flag. It is
 * Serializable so NotificationLoader can write a whole list to its cache file.
 */
package kk.cleaner.notification;

import java.io.Serializable;

public class NotificationItem implements Serializable {

	String title, description, imagePath, link;
	/**
	 * True unless the server's Notification value was exactly "0"; InfoActivity removes entries
	 * where it is true.
	 */
	boolean notification;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public boolean isNotification() {
		return notification;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}
}
