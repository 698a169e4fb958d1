/*
 * Tells Guice which concrete class to create whenever code asks for one of five interfaces. This
 * gives library types this app's location icon, HTTP client provider, request interceptor,
 * action-bar configurator and push server registrar.
 */
package pe.alvavex.ommm.roboguice;

import com.google.inject.AbstractModule;

import org.apache.http.HttpRequestInterceptor;

import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.http.HttpClientProvider;
import pe.alvavex.http.InterceptedHttpClientProvider;
import pe.alvavex.navigation.MyLocationDrawableProvider;
import pe.alvavex.ommm.activities.TaxiExchangeActionBarConfigurator;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.navigation.CustomerLocationDrawableProvider;
import pe.alvavex.utils.DefaultActionBarConfigurator;

public class TaxiExchangeModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(MyLocationDrawableProvider.class).to(CustomerLocationDrawableProvider.class);
        bind(HttpClientProvider.class).to(InterceptedHttpClientProvider.class);
        // Both this interceptor and the push registrar bound below are nested classes of
        // ApiConnector.
        bind(HttpRequestInterceptor.class).to(ApiConnector.TokenInterceptor.class);
        bind(DefaultActionBarConfigurator.class).to(TaxiExchangeActionBarConfigurator.class);
        bind(PushRegistrar.ServerRegistrar.class).to(ApiConnector.ServerRegistrar.class);
    }
}
