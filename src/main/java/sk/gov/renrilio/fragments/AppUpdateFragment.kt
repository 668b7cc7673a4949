/*
 * Shows a dialog that cannot be cancelled, which downloads an APK update and hands it to the
 * system installer. When the view is created it checks the storage write permission. It either
 * asks for it through the activity-result launcher or starts the download at once. The download
 * runs through Retrofit's enqueue. The response callback writes the body into the app's external
 * Downloads directory and checks that the archive's signing certificates match the installed
 * app's. It then opens the file with an ACTION_VIEW intent that carries a FileProvider content
 * URI.
 */
package sk.gov.renrilio.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import java.io.File

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.FileUtil

class AppUpdateFragment(): DialogFragment() {

    companion object {
        private const val APP_INSTALL_PATH = "\"application/vnd.android.package-archive\""
        private const val FILE_BASE_PATH = "file://"
        private const val MIME_TYPE = "application/vnd.android.package-archive"
        private const val PROVIDER_PATH = ".provider"
    }

    /**
     * Set in onViewCreated; downloadApk touches it at once, so it must not be called before the
     * view exists.
     */
    lateinit var progressBar: ProgressBar

    /**
     * Created as a field because launchers have to be registered before the fragment starts. Its
     * result either goes on to the download or shows a toast and closes the dialog.
     */
    private val onWriteExternalStoragePermissionCallback =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) downloadApk()
            else if (!isGranted) {
                Toast.makeText(requireContext(), "Permission denied", Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_app_update, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.progressBar)
        writeExternalStoragePermissionSetup()
        // Back press and outside taps cannot close this dialog; it is dismissed once the install
        // intent has started, or when the permission, the download or the save fails.
        isCancelable = false
        super.onViewCreated(view, savedInstanceState)
    }

    private fun writeExternalStoragePermissionSetup() {
        // When the permission is already held, no request is shown and the download begins right
        // away.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            onWriteExternalStoragePermissionCallback.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else downloadApk()
    }

    /**
     * Shows the progress bar, then queues the request. Every step after that happens in the
     * callbacks below.
     */
    fun downloadApk() {
        progressBar.visibility = View.VISIBLE

        val retrofit = ApiClient.getClient(requireActivity())
        val service = retrofit.create(ApiService::class.java)
        val call: Call<ResponseBody> = service.downloadApk()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                progressBar.visibility = View.GONE
                try {
                    // The file name is fixed, so each download lands on the same path inside the
                    // app's Downloads folder.
                    val destination: String = this@AppUpdateFragment.context!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() +
                            File.separator + "ARMS.apk"
                    val file = File(destination)
                    Uri.parse(FILE_BASE_PATH.plus(file))

                    // Removes a copy left by an earlier run, so the write below starts from an
                    // empty file.
                    if (file.exists()) file.delete()

                    Log.v("filePath", "filePath: " + file.absolutePath)
                    // A non-2xx response writes nothing, and the finally block still closes the
                    // dialog.
                    if (!response.isSuccessful) {
                        Toast.makeText(requireContext(), "Unable to save apk file", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // If the write reports false, nothing is installed and the dialog simply
                    // closes.
                    if (FileUtil().writeResponseBodyToDisk(requireContext(), file, response.body())) {
                        // An archive whose signers differ from this app's is deleted rather than
                        // offered for install.
                        if (!isSignedLikeThisApp(file)) {
                            file.delete()
                            Toast.makeText(requireContext(), "Unable to save apk file", Toast.LENGTH_SHORT).show()
                            return
                        }
                        // For the name ending in ".apk" this yields "apk", the text after the last
                        // dot.
                        val fileExtension = file.name.substring(file.name.lastIndexOf(".") + 1)

                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)

                        FileProvider.getUriForFile(requireContext(), "sk.gov.renrilio.provider", file)

                        installApp(destination)
                    }
                } catch (e: Exception) {
                    // Errors from the write, the signature check or startActivity are only logged.
                    // The user gets no toast for them.
                    e.printStackTrace()
                } finally {
                    // Every outcome closes the dialog; after installApp's dismiss this does nothing.
                    if (isAdded) dismiss()
                }
            }

            // Called when no HTTP response arrives. The toast and dismiss are skipped once the
            // fragment has lost its context.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                if (context != null) {
                    Toast.makeText(context, "Unable to save apk file", Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }

        })
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = requireContext().packageManager
        // Returns false when the file cannot be parsed as a package.
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        val installed = pm.getPackageInfo(requireContext().packageName, PackageManager.GET_SIGNATURES)
        // The signatures are compared as sets of hex strings, so their order does not matter. A
        // null or empty list counts as a mismatch.
        val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    private fun installApp(destination: String) {
        // Uses a content URI instead of a file path so the installer can read the file. The
        // authority must match the one the FileProvider is declared under.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "sk.gov.renrilio.provider",
            File(destination)
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Lets the receiving installer read the content URI for this one intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Tells the installer that the request comes from this app and not from an unknown
            // source.
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            data = uri
        }

        requireContext().startActivity(intent)
        dismiss()
    }
}
