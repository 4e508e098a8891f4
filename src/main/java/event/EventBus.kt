/*
 * Wraps greenrobot's default instance, so SDK classes and any code using getDefault share one bus.
 */
package event

/**
 * The SDK's event bus: hands every call on to greenrobot's default EventBus, which finds the
 * `@Subscribe` handlers of each registered object.
 */
object EventBus {
    /**
     * Taken once, when the object initialises; every post goes to the subscribers registered on
     * this same default bus.
     */
    private val bus = org.greenrobot.eventbus.EventBus.getDefault()

    fun getInstance(): EventBus = this

    fun post(event: Any) = bus.post(event)

    fun register(subscriber: Any) = bus.register(subscriber)

    fun unregister(subscriber: Any) = bus.unregister(subscriber)
}
