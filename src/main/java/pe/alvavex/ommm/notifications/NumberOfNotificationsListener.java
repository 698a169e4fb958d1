/*
 * Callback through which NumberOfNotificationsGetter reports how many notification messages are
 * stored.
 */
package pe.alvavex.ommm.notifications;

public interface NumberOfNotificationsListener {
	void onNumberOfNotificationsChanged(Integer numberOfNotifications);
}
