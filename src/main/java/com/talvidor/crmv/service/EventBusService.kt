/*
 * Bridges the default EventBus to a lambda: after register, each posted EventBusMessage goes to
 * the handler on the main thread until unregister.
 */
package com.talvidor.crmv.service

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EventBusService(private var eventHandler: (EventBusMessage) -> Unit) {

    fun register() {
        EventBus.getDefault().register(this)
    }

    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Must stay public with this annotation for the bus to find it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onMessageEvent(message: EventBusMessage) {
        eventHandler.invoke(message)
    }

    companion object {
        fun post(message: EventBusMessage) {
            EventBus.getDefault().post(message)
        }
    }
}
