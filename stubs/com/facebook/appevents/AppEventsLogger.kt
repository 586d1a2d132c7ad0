// Plain stand-in for Facebook App Events, an ad service whose own dependencies are not served: each event is
// logged through android.util.Log with its parameters and the user id, and sent nowhere.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log

object AppEventsConstants {
    const val EVENT_PARAM_CONTENT_ID = "content_id"
    const val EVENT_NAME_INITIATED_CHECKOUT = "InitiatedCheckout"
}

class AppEventsLogger private constructor() {
    /**
     * Only logs, reading every parameter as a string, whereas the Facebook SDK queues events and
     * uploads them.
     */
    fun logEvent(eventName: String, parameters: Bundle) {
        val values = parameters.keySet().associateWith { parameters.getString(it) }
        Log.d(TAG, "$eventName $values for user $userId")
    }

    companion object {
        const val TAG = "AppEventsLogger"
        private var userId: String? = null

        fun newLogger(context: Context) = AppEventsLogger()

        fun setUserID(userID: String) {
            userId = userID
        }
    }
}
