/*
 * Immutable holder for one registration id, set only through the constructor.
 */
package pe.alvavex.entity;

public class GcmRegistration {
	private String registrationId;
	
	
	public GcmRegistration(String registrationId) {
		this.registrationId = registrationId;
	}
	
	public String getRegistrationId() {
		return registrationId;
	}
}
