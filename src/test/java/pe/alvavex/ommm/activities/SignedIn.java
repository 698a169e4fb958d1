package pe.alvavex.ommm.activities;

import com.google.inject.Injector;

import org.robolectric.RuntimeEnvironment;

import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.LoginManager;
import pe.alvavex.ommm.api.LoginResponse;

import roboguice.RoboGuice;

/** For the account tests: Ana, registered on the backend and logged in on a phone that has run this version before. */
final class SignedIn {

    private SignedIn() {
    }

    static LoginResponse ana() throws Exception {
        Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14", "es", "PE",
                "Robolectric", "Ana Pérez", "+51987654321", "ana@mail.example", "secreto123", null);
        LoginResponse response = injector.getInstance(LoginManager.class).login("", "", "ana@mail.example",
                "secreto123", "PE", "Robolectric", "device-1", "es", "14");
        LoginPreferences session = injector.getInstance(LoginPreferences.class);
        session.isNewVersion();
        session.setNewVersion(false);
        session.setAccount(response.getToken(), response.getId());
        PreferencesStorage stored = injector.getInstance(PreferencesStorage.class);
        stored.storeEmailID("ana@mail.example");
        stored.storeName(response.getName());
        stored.storePhoneNumber(response.getPhone());
        stored.setFirstLoginInApp(false);
        return response;
    }
}
