package sk.gov.renrilio.fragments

import androidx.fragment.app.DialogFragment

class CommentsFragment : DialogFragment() {
    companion object {
        var onRequiredRefresh: OnRequiredRefresh? = null
        fun setOnRefreshListener(listener: OnRequiredRefresh) {
            onRequiredRefresh = listener
        }
    }
}
