package sk.gov.renrilio.fragments

import androidx.fragment.app.DialogFragment

class NotificationFragment : DialogFragment() {
    interface OnNotificationCountChange {
        fun onChange(count: Int)
    }

    companion object {
        var onNotificationCountChange: OnNotificationCountChange? = null
        fun setOnNotificationCountChangeListener(listener: OnNotificationCountChange) {
            onNotificationCountChange = listener
        }
    }
}
