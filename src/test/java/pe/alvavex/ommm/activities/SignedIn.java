package pe.alvavex.ommm.activities;

import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.api.LoginResponse;

/** For the account tests: Ana, registered on the backend and logged in on a phone that has run this version before. */
final class SignedIn {

    private SignedIn() {
    }

    static LoginResponse ana() throws Exception {
        LoginResponse response = MapScreen.logIn("Ana Pérez", "ana@mail.example");
        LoginPreferences session = MapScreen.injector().getInstance(LoginPreferences.class);
        // The result is not used; only the setter below decides the flag the screens read
        // afterwards.
        session.isNewVersion();
        // Marks this version as already run on the phone, so later screens skip anything shown
        // only on a first run.
        session.setNewVersion(false);
        return response;
    }
}
