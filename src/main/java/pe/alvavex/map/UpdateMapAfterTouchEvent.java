/*
 * Callbacks a touch wrapper fires when a finger presses or moves, and when it lifts.
 */
package pe.alvavex.map;

public interface UpdateMapAfterTouchEvent {
	void onActionDown();
	void onActionUp();
}
