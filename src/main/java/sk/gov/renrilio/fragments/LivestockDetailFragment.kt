/*
 * Shows one livestock entry of a farmer in a dialog and lets the user pick an animal type, enter
 * breed and count, and save it. The entry arrives as a JSON string argument. It is either parsed
 * and shown read-only, or replaced by a blank object that opens with editing on. The edit button
 * toggles the fields between read-only and editable, and the submit button only works while they
 * are editable. Saving copies the form into livestockDetail. Offline, that object goes straight to
 * the shared listener; otherwise it is posted to the server and the server's reply goes to the
 * listener.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.evsavex.mla.util.SharedPref
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.LivestockDetail
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class LivestockDetailFragment : DialogFragment() {
    lateinit var breed: EditText
    lateinit var count: EditText
    lateinit var submit: Button
    lateinit var close: ImageView
    var dropDownUtil: DropDownUtil? = null
    lateinit var progressbar: ProgressBar
    lateinit var edit: FloatingActionButton
    /**
     * The object being edited: a blank one for a new entry or the one parsed from the argument.
     * setData writes the form values into it.
     */
    var livestockDetail: LivestockDetail? = null
    /**
     * The fields that enableEdit and disableEdit switch on and off; they are added in
     * onViewCreated before either of those runs.
     */
    var editTexts = ArrayList<EditText>()
    lateinit var name: TextView
    /**
     * Tracks only the toggle button's state and starts false even for a new entry that opens
     * editable, so the first tap on edit then calls enableEdit again.
     */
    var editMode = false
    /**
     * Bundle.getInt gives 0 when the key is absent; the value is null only when the fragment has
     * no arguments at all.
     */
    var farmerId: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_livestock_detail, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        name = view.findViewById(R.id.name)
        breed = view.findViewById(R.id.breed)
        count = view.findViewById(R.id.count)
        submit = view.findViewById(R.id.submit)
        close = view.findViewById(R.id.close)

        close.setOnClickListener { dismiss() }
        // The livestocks list of this helper feeds both the popup menu and setSelectedLivestock.
        dropDownUtil = DropDownUtil(activity as Context)
        progressbar = view.findViewById(R.id.progressBar)
        edit = view.findViewById(R.id.edit)
        editTexts.add(breed)
        editTexts.add(count)
        // Either a JSON form of LivestockDetail or the literal text "null", which marks a new
        // entry.
        val extra = arguments?.getString("livestockDetail")
        if (extra == "null") {
            /*showing new livestock detail*/
            isEdit = false
            livestockDetail = LivestockDetail(null, null, null, null, null)
            enableEdit()
        } else {
            // isEdit lives in the companion object, so it is shared by every instance; saveData
            // later passes it to the listener.
            isEdit = true

            livestockDetail = Gson().fromJson<LivestockDetail>(extra, LivestockDetail::class.java)
            display(livestockDetail)
            disableEdit()

        }
        farmerId = arguments?.getInt("farmerId")

        setDropdown()


        edit.setOnClickListener {
            if (editMode) {
                disableEdit()
                editMode = false
            } else {
                enableEdit()

                editMode = true

            }
        }

        // these roles may only view the detail
        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY" || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES" ||
            Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"
        ) {
            // This hides only the toggle; a new entry made editable above stays editable for these
            // roles.
            edit.hide()
        }
    }

    private fun display(livestockDetail: LivestockDetail?) {
        name.text = livestockDetail?.livestock?.name
        breed.setText(livestockDetail?.breed)
        count.setText(livestockDetail?.number.toString())
    }

    /**
     * Runs from saveData just before sending. The submit checks have already rejected an empty
     * count, and the digits-only listener keeps letters out of it for toInt.
     */
    private fun setData() {
        livestockDetail?.breed = breed.text.toString()
        livestockDetail?.number = count.text.toString().toInt()
        livestockDetail?.farmerId = farmerId

    }

    /**
     * Linear scan over the list. If no id matches, livestock stays unchanged; with duplicate ids
     * the last match wins.
     */
    private fun setSelectedLivestock(selectedId: Int) {
        val livestocks = dropDownUtil?.livestocks
        for (livestock in livestocks!!) {
            if (livestock.id == selectedId)
                livestockDetail?.livestock = livestock
        }
    }

    private fun setDropdown() {
        // Each tap builds a fresh menu whose item ids are the livestock ids, so the clicked item
        // maps back to its object through setSelectedLivestock.
        name.setOnClickListener { view ->
            val popup = PopupMenu(activity, view)

            val livestocks = dropDownUtil?.livestocks

            for (livestock in livestocks!!) {
                popup.menu.add(1, livestock.id, 1, livestock.name)
            }

            popup.show()

            popup.setOnMenuItemClickListener { menuItem ->
                val selectedId = menuItem.itemId
                setSelectedLivestock(selectedId)
                // Setting the label from the menu title is what lets the name check in the submit
                // listener pass after a pick.
                name.text = menuItem.title
                true
            }
        }
    }

    /**
     * A null key listener blocks typing. Submit is hidden and its click listener removed, so no
     * save can start in read-only mode.
     */
    private fun disableEdit() {
        for (editText in editTexts) {
            editText.keyListener = null
            editText.setBackgroundResource(R.drawable.none)
        }
        name.setBackgroundResource(R.drawable.none)
        submit.visibility = View.GONE
        submit.setOnClickListener(null)
    }


    private fun enableEdit() {
        for (editText in editTexts) {
            if (editText.id == R.id.count) {
                // Count accepts digits only, for example "12" but not "1a".
                editText.keyListener = DigitsKeyListener.getInstance("0123456789");//digits only
            } else {
                editText.keyListener =
                    TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS);//enable edittext

            }
            editText.setBackgroundResource(R.drawable.edittext_rounded)
        }
        name.setBackgroundResource(R.drawable.edittext_rounded)
        submit.visibility = View.VISIBLE
        submit.setOnClickListener {

            // The checks run in order name, breed, count; the first empty field shows its toast
            // and nothing is saved.
            if (name.text.toString().length < 1) {
                toast("name cannot be empty")
            } else if (breed.text.toString().length < 1) {
                toast("Breed cannot be empty")
            } else if (count.text.toString().length < 1) {
                toast("Count cannot be empty")
            } else {
                saveData()
            }


        }
    }

    private fun toast(message: String) {
        Toast.makeText(activity as Context, message, Toast.LENGTH_SHORT).show()
    }

    private fun saveData() {
        setData()
        // Offline, the local object goes to the listener without any network call, and the dialog
        // closes.
        if (Constants.OFFLINE_MODE) {
            if (onLivestockDetailUpdate != null) {
                livestockDetail?.let { onLivestockDetailUpdate.onUpdate(it, isEdit) }
                dismiss()
            }
        } else {
            progressbar.visibility = View.VISIBLE
            val apiService =
                ApiClient.getClient(requireActivity()).create(ApiService::class.java)
            // The stored user id is sent as a string together with the entry.
            val uid = SharedPref.getInt(requireContext(), "uid")
            val call =
                apiService.saveLivestockDetail(livestockDetail, uid.toString())

            call.enqueue(object : Callback<LivestockDetail> {

                override fun onResponse(
                    call: Call<LivestockDetail>,
                    response: Response<LivestockDetail>
                ) {
                    progressbar.visibility = View.GONE
                    // A non-2xx response is routed into onFailure as an HttpException, so it shows
                    // the same snackbar as a network error.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    // The success toast appears only while the fragment is still attached to an
                    // activity.
                    if (activity != null && isAdded) {
                        Toast.makeText(
                            activity as Context,
                            "FARMER detail saved successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The listener gets the object the server returned, not the local one. With an
                    // empty body the dialog stays open.
                    if (response.body() != null) {
                        if (onLivestockDetailUpdate != null) {
                            onLivestockDetailUpdate.onUpdate(response.body()!!, isEdit)
                            dismiss()
                        }
                        val msg = response.body()
                    }
                }

                override fun onFailure(call: Call<LivestockDetail>, t: Throwable) {
                    progressbar.visibility = View.GONE
                    val snackbar = Snackbar.make(
                        submit,
                        "Unable to save farmer detail",
                        Snackbar.LENGTH_LONG
                    )

                    snackbar.show()
                }
            })
        }
    }


    companion object {

        /**
         * Shared by every instance, so it must be set through setOnLivestockDetailUpdateListener before
         * a save reaches it.
         */
        lateinit var onLivestockDetailUpdate: OnLivestockDetailUpdateListener
        /**
         * Set in onViewCreated: false for a new entry, true for a parsed one.
         */
        var isEdit = true
        fun setOnLivestockDetailUpdateListener(onLivestockDetailUpdateListener: OnLivestockDetailUpdateListener) {
            onLivestockDetailUpdate = onLivestockDetailUpdateListener
        }
    }

    /**
     * Receives the saved entry and whether it was opened as an existing one.
     */
    interface OnLivestockDetailUpdateListener {
        fun onUpdate(livestockDetail: LivestockDetail, isEdit: Boolean)
    }
}
