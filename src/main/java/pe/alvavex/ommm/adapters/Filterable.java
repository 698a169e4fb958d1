/*
 * Declares a single call that narrows something by a string value.
 */
package pe.alvavex.ommm.adapters;

public interface Filterable {
	void filter(String value);
}
