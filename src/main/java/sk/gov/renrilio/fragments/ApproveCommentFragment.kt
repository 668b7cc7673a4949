/*
 * Dialog that asks for a rejection reason and passes it to a listener stored on the companion
 * object. The listener is shared by every instance, so it has to be set through
 * setOnReasonSetListener before done is pressed. Done refuses empty text; otherwise it dismisses
 * and then calls onSet with the text. Cancel only dismisses.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import sk.gov.renrilio.R

class ApproveCommentFragment(): DialogFragment() {

    lateinit var rejectionReason: EditText
    lateinit var done: Button
    lateinit var cancel: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_approve_comment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rejectionReason = view.findViewById(R.id.reason)
        done = view.findViewById(R.id.done)
        cancel = view.findViewById(R.id.cancel)
        done.setOnClickListener {
            // Only a completely empty field is refused; a reason made of spaces gets through.
            if (rejectionReason.text.toString() == "") {
                Toast.makeText(requireContext(), "Rejection reason cannot be empty", Toast.LENGTH_SHORT).show()
            } else {
                if (onReasonSetListene != null) {
                    // The dialog closes before onSet runs, so the listener sees it already
                    // dismissed.
                    this.dismiss()
                    onReasonSetListene!!.onSet(rejectionReason.text.toString())
                }
            }
        }
        cancel.setOnClickListener { this.dismiss() }
        super.onViewCreated(view, savedInstanceState)
    }

    interface OnReasonSetListener {
        fun onSet(reason: String)
    }

    companion object {
        /**
         * Holds whichever listener was set last; each call replaces it for all dialogs.
         */
        lateinit var onReasonSetListene : OnReasonSetListener
        fun setOnReasonSetListener(listener: OnReasonSetListener) {
            onReasonSetListene = listener
        }
    }

}
