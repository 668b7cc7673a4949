/*
 * Shows a progress dialog that cannot be cancelled and downloads one document into the public
 * Downloads folder. The URL and the target name come from fragment arguments read in
 * onViewCreated, which then checks the storage permission: if it is already held the download
 * starts at once, otherwise the permission result either starts the download or closes the dialog.
 * Retrofit runs the download asynchronously, and its callbacks write the body to disk, then
 * dismiss the dialog with a Toast. isDead, set in onDestroy, keeps late callbacks from dismissing
 * a destroyed fragment.
 */
package sk.gov.renrilio.fragments

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.FileUtil
import java.io.File
import java.util.Locale

class DocumentDownloaderFragment : DialogFragment() {
    lateinit var progressBar: ProgressBar
    lateinit var message: TextView

    lateinit var filename: String
    lateinit var fileUrl: String

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * as the activity-result API requires. A null result matches neither branch, so the dialog
     * then stays open.
     */
    private val onWriteExternalStoragePermissionCallback = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean? ->
        if (isGranted == true) {
            downloadDocument(fileUrl, filename)
        } else if (isGranted == false) {
            Toast.makeText(
                requireContext(),
                "Permission denied",
                Toast.LENGTH_SHORT
            ).show()
            // Nothing is downloaded, and the dialog cannot be cancelled, so it closes here.
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_app_update, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        progressBar = view.findViewById(R.id.progressBar)
        message = view.findViewById(R.id.error)
        message.text = "Downloading..."
        isCancelable = false
        // Both fields must be set before the permission step below, because the launcher callback
        // and downloadDocument both read them.
        fileUrl = arguments?.getString("fileUrl").toString()
        filename = arguments?.getString("filename").toString()
        writeExternalStoragePermissionSetup()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun writeExternalStoragePermissionSetup() {
        // The permission is checked each time the view is created; when it is already granted, no
        // request is shown.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            onWriteExternalStoragePermissionCallback.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            downloadDocument(fileUrl, filename)
        }
    }

    /**
     * filePath is passed unchanged to ApiService.downloadFile, and the result is handled in the
     * callback after this method has returned.
     */
    fun downloadDocument(filePath: String, filename: String) {
        progressBar.visibility = View.VISIBLE
        val retrofit = ApiClient.getClient(requireActivity())
        val service = retrofit.create(ApiService::class.java)
        val call = service.downloadFile(filePath)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                progressBar.visibility = View.GONE
                try {
                    val path =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .toString() + File.separator + filename
                    val downloadedFile = File(path)

                    // Delete existing file, if any
                    if (downloadedFile.exists()) {
                        // Removing the old copy first means each download of the same name starts
                        // from an absent file.
                        downloadedFile.delete()
                    }
                    val written = FileUtil().writeResponseBodyToDisk(
                        requireContext(),
                        downloadedFile,
                        response.body()
                    )
                    // An error status (no body) or a failed write takes the failure path.
                    if (!written) return onFailure(call, Exception(response.message()))
                    // Guards against a response that arrives after onDestroy, when dismiss() and
                    // requireContext() would act on a destroyed fragment.
                    if (!isDead) {
                        dismiss()
                        Toast.makeText(
                            requireContext(),
                            "File has been downloaded to Downloads folder",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                progressBar.visibility = View.GONE
                // Reads the nullable context instead of calling requireContext(), so a failure
                // that arrives after the fragment has detached skips the Toast rather than
                // throwing.
                val context = context
                if (context != null && !isDead) {
                    Toast.makeText(context, "Unable to save apk file", Toast.LENGTH_SHORT).show()
                    // The dialog cannot be cancelled, so a failed download closes it.
                    dismiss()
                }
            }
        })
    }

    /**
     * Set only in onDestroy and never reset; both download callbacks check it before they touch
     * the dialog.
     */
    var isDead = false
    override fun onDestroy() {
        isDead = true
        super.onDestroy()
    }

    fun openFile(file: File) {
        // The authority is the application package name plus ".provider"; a FileProvider must be
        // declared with that authority and cover the file's directory, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            requireContext(), requireContext().applicationContext
                .packageName + ".provider", file
        )
        val myMime = MimeTypeMap.getSingleton()
        val newIntent = Intent(Intent.ACTION_VIEW)
        newIntent.type = "text/*|application/pdf|image/*"
        newIntent.data = uri
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            requireContext().startActivity(newIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No handler for this type of file.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the lowercase extension after the last dot, or null when there is no dot. Example:
     * "docs/Report.PDF?v=2" loses its query and becomes "docs/Report.PDF", then "PDF" is taken and
     * "pdf" is returned; "a.pdf%20x" is cut at the percent sign to "pdf".
     */
    private fun fileExt(url: String): String? {
        var urlVal = url
        if (urlVal.indexOf("?") > -1) {
            urlVal = urlVal.substring(0, urlVal.indexOf("?"))
        }
        return if (urlVal.lastIndexOf(".") == -1) {
            null
        } else {
            var ext = urlVal.substring(urlVal.lastIndexOf(".") + 1)
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            ext.lowercase(Locale.getDefault())
        }
    }

    companion object {
        private const val FILE_BASE_PATH = "file://"
    }
}
