/*
 * Maps the "action" extra of an incoming push to a handler class, creates an instance through its
 * no-argument constructor, and injects its fields with RoboGuice. The map is static and is filled
 * once in the static initializer. Two actions, GENERIC_MESSAGE and GENERIC, share
 * GenericMessageHandler.
 */
package pe.alvavex.ommm.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

public class GcmMessageHandlerProvider {

    private static Map<String, Class<? extends GcmMessageHandler>> handlers =
            new HashMap<String, Class<? extends GcmMessageHandler>>();


    @Inject
    private Context context;

    private RoboInjector roboInjector;

    static {
        handlers.put("pe.alvavex.ommm.ACCEPTED", OrderAcceptedHandler.class);
        handlers.put("pe.alvavex.ommm.ARRIVED", OrderArrivedHandler.class);
        handlers.put("pe.alvavex.ommm.STARTED", OrderStartedHandler.class);
        handlers.put("pe.alvavex.ommm.FINISHED", OrderFinishedHandler.class);
        handlers.put("pe.alvavex.ommm.ELAPSE", OrderElapsedHandler.class);
        handlers.put("pe.alvavex.ommm.REPUBLISH", OrderRepublishedHandler.class);
        handlers.put("pe.alvavex.ommm.NOSERVICE", NoServiceHandler.class);

        handlers.put("pe.alvavex.ommm.GENERIC_MESSAGE", GenericMessageHandler.class);
        handlers.put("pe.alvavex.ommm.GENERIC", GenericMessageHandler.class);

        handlers.put("pe.alvavex.ommm.MARKETING", MarketingMessageHandler.class);
        handlers.put("pe.alvavex.ommm.DOWNLOAD_APP", DownloadMessageHandler.class);

    }

    /**
     * Nothing is done with the argument; injection below relies on the injected context instead.
     */
    public void setInjectionProvider (Provider<RoboInjector> injectionProvider) {

    }

    public GcmMessageHandler getHandlerForIntent(Intent intent) {
        System.out.println("notificacion push +++++++++++++++++++++++++++++");

        System.out.println("CUSTOMER GCM HANDLER" + intent.getStringExtra("action"));

        // A missing or unmapped action makes clazz null. newInstance then throws a
        // NullPointerException, which the catch turns into a null return, so callers must handle a
        // null handler.
        Class<? extends GcmMessageHandler> clazz =
                handlers.get(intent.getStringExtra("action"));

        GcmMessageHandler handler = null;
        try {
            handler = clazz.newInstance();
            System.out.println("CUSTOMER GCM " + handler);

            // Injection happens only when the context is a RoboContext. Otherwise the handler is
            // returned with all injected fields null, including the one behind getContext.
            if( context instanceof RoboContext )
                RoboGuice.injectMembers( context, handler);



        } catch (Exception e) {
            e.printStackTrace();
            handler = null;
        }
        return handler;
    }
}
