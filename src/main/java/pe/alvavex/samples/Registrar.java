/*
 * Sends a registration as an HTTP POST to a fixed local register endpoint. It does this through an
 * HttpConnection that Guice injects into a private field, and the getter exposes that same
 * injected instance.
 */
package pe.alvavex.samples;

import com.google.inject.Inject;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;

public class Registrar {

	/**
	 * Stays null until Guice injects it, so performRegistration must be called on an injected
	 * instance.
	 */
	@Inject
	private HttpConnection httpConnection;

	/**
	 * Performs the registration.
	 */
	public RegistrationResponse performRegistration(RegistrationData data) throws RegistrationException, IOException {

		HttpPost httpRequest = new HttpPost("http://localhost:8080/register");
		httpConnection.execute(httpRequest);

		return null;
	}

	public HttpConnection getHttpConnection() {
		return httpConnection;
	}

	static public class RegistrationData {
	}

	static public class RegistrationResponse {
	}
	static public class RegistrationException extends Exception {
	}
}
