/*
 * Holds an app's current version string and a store URL;
 * RegistrationResponseJsonParser.parseProperties fills only currentVersion.
 */
package pe.alvavex.ommm.api;

public class PropertiesVersion {
	
	public String currentVersion;
	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	private String urlStore;

	public String getUrlStore() {
		return urlStore;
	}

	public void setUrlStore(String urlStore) {
		this.urlStore = urlStore;
	}


}
