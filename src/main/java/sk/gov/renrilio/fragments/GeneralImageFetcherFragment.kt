/*
 * Shows a dialog that lets the user take a photo with the camera or pick one from the gallery,
 * then hands the processed image to a listener. Tapping camera checks CAMERA permission and, once
 * it is granted, creates an empty MediaStore entry and launches capture into it. Tapping gallery
 * chains two permission checks, READ and then WRITE external storage, before opening the image
 * picker. On RESULT_OK either result goes through GeneralImageUtil using the stored height and
 * width. The dialog then dismisses itself and passes the new URI to onCamera or onGallery on the
 * shared static listener.
 */
package sk.gov.renrilio.fragments

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import sk.gov.renrilio.R
import sk.gov.renrilio.util.GeneralImageUtil
import java.net.URISyntaxException

class GeneralImageFetcherFragment() : DialogFragment() {

    /**
     * The system recreates the dialog through the constructor without arguments, so the size is
     * kept in the fragment's arguments.
     */
    constructor(height: Int, width: Int) : this() {
        arguments = Bundle().apply { putInt("height", height); putInt("width", width) }
    }

    /**
     * Read from the arguments on every access. requireArguments throws if no arguments were set,
     * as happens with the no-argument constructor alone.
     */
    val height get() = requireArguments().getInt("height")
    val width get() = requireArguments().getInt("width")

    lateinit var camera:  View
    lateinit var gallery:  View

    /**
     * MediaStore URI that the camera app writes into. pickPhoto sets it before capture starts, and
     * cameraResultLauncher reads it back when the result arrives.
     */
    var cam_uri: Uri? = null

    private fun cameraPermissionSetup() {

        // Asks for CAMERA only when it is not yet granted. Either way, pickPhoto runs once the
        // permission is held.
        if ((ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            cameraPermissionCallback.launch(Manifest.permission.CAMERA)
        } else {
            pickPhoto()
        }

    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * created, as the Activity Result API requires. A null result does nothing.
     */
    private val cameraPermissionCallback = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean? ->
        if (isGranted == true) {
            println("Permission has been granted by user")
            pickPhoto()
        } else if (isGranted == false) {
            Toast.makeText(requireContext(), "Permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * First of two grants on the gallery path. A denial here or at the WRITE step shows a toast
     * and stops the flow.
     */
    private fun galleryPermissionSetup() {

        if ((ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            onGalleryPermissionCallback.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            println("Permission isGranted")
            writeExternalStoragePermissionSetup()
        }

    }

    private val onGalleryPermissionCallback = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean? ->
        if (isGranted == true) {
            println("Permission has been granted by user")
            writeExternalStoragePermissionSetup()
        } else if (isGranted == false) {
            Toast.makeText(requireContext(), "Permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Second gallery step. The picker opens only after both READ and WRITE are held.
     */
    private fun writeExternalStoragePermissionSetup() {

        if ((ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            onWriteExternalStoragePermissionCallback.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            println("Permission isGranted")
            pickPhotoFromGallery()
        }

    }

    private val onWriteExternalStoragePermissionCallback = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean? ->
        if (isGranted == true) {
            println("Permission has been granted by user")
            pickPhotoFromGallery()
        } else if (isGranted == false) {
            Toast.makeText(requireContext(), "Permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pickPhotoFromGallery() {
        val photoPicker = Intent(Intent.ACTION_GET_CONTENT)
        photoPicker.type = "image/*"
        galleryResultLauncher.launch(photoPicker)
    }

    /**
     * Inserts an image row titled "New Picture" so the camera has a target URI. The photo is later
     * read back from cam_uri rather than from the result intent.
     */
    private fun pickPhoto() {

        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera")
        cam_uri = requireContext().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cam_uri)
        cameraResultLauncher.launch(intent)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_option_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        camera = view.findViewById(R.id.camera)
        gallery = view.findViewById(R.id.gallery)

        camera.setOnClickListener {
            cameraPermissionSetup()
        }

        gallery.setOnClickListener {
            galleryPermissionSetup()
        }

    }

    /**
     * On RESULT_OK, resamples and rotates the captured image at cam_uri to the stored height and
     * width. It then dismisses the dialog and delivers the resulting URI to onCamera. Any other
     * result code does nothing.
     */
    var cameraResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == Activity.RESULT_OK) {
                
                val imageUri = GeneralImageUtil(height, width).handleSamplingAndRotationBitmap(
                    activity,
                    cam_uri,
                    "arms"
                )
                
                if (onOptionSelected != null) {
                    dismiss()
                    onOptionSelected.onCamera(imageUri)
                }

            }

        }

    var galleryResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == Activity.RESULT_OK) {

                val data = result.data

                // data?.data is the content URI the picker chose. It is passed on as is, including
                // null when the result intent carries no data.
                val imageUri = GeneralImageUtil(height, width).handleSamplingAndRotationBitmap(
                    activity,
                    data?.data,
                    "arms"
                )
                
                if (onOptionSelected != null) {
                    dismiss()
                    onOptionSelected.onGallery(imageUri)
                }

            }

        }

    companion object{

        /**
         * Held in the companion, so it is shared by every instance and the last listener set wins.
         * Being lateinit, reading it before setOnOptionSelectedListener is called throws, so it
         * must be set before the dialog produces a result.
         */
        lateinit var onOptionSelected: OnOptionSelectedListener

        fun setOnOptionSelectedListener(listener: OnOptionSelectedListener){
            onOptionSelected = listener
        }

    }

    /**
     * Receives the processed image URI. Which method is called tells the receiver whether the
     * image came from the camera or the gallery.
     */
    interface OnOptionSelectedListener{
        @Throws(URISyntaxException::class)
        fun onCamera(uri: Uri)

        @Throws(URISyntaxException::class)
        fun onGallery(uri: Uri)
    }

}
