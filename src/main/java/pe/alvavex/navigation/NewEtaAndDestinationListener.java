package pe.alvavex.navigation;

/**
 * Receives the travel time (seconds) and distance (metres) of the last leg of a newly computed
 * route.
 */
public interface NewEtaAndDestinationListener {
	/**
	 * TripActivity hides its arrival text when the distance is zero or less.
	 */
	public void onNewEtaDistance(long eta, int distance);
}
