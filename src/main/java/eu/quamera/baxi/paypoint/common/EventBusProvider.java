package eu.quamera.baxi.paypoint.common;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * ThreadEnforcer.ANY lets events be posted and handled on any thread, so subscribers cannot assume
 * they run on the main thread.
 */
public final class EventBusProvider {

    /**
     * Application bus, responsible for communication between all containers in current application.
     */
    private static final Bus APP_BUS = new Bus(ThreadEnforcer.ANY);


    /**
     * Hide the constructor, there is not point instantiating an eventBus provider, as the event bus is static
     */
    private EventBusProvider() {
    }


    /**
     * Provides access to the appication bus. This bus can be used for communication between all containers ounder current application.
     *
     * @return The applicaton bus
     */
    public static Bus getAppBus() {
        return APP_BUS;
    }
}
