/*
 * Uploads one image file as a multipart part and reports the stored file name back. It resolves
 * the Uri to a file path and shows a progress dialog, which the request body updates as bytes are
 * sent, then enqueues the call. Both callbacks dismiss the dialog. A failed or error response
 * shows a toast, and only a successful one invokes onSuccess.
 */
package sk.gov.renrilio.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import okhttp3.MultipartBody
import sk.gov.renrilio.entities.response.DocumentUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import java.io.File
import java.net.URISyntaxException

class ImageUploader(private val context: Context) {
    @Throws(URISyntaxException::class)
    fun uploadImage(uri: Uri?, documentId: Int, farmerId: String, onSuccess: (String?) -> Unit) {
        val filePath = PathUtil.getPath(context,uri)
        val alert= ProgressBarAlert()
        val dialog=  alert.getCustom(context,"Uploading Image","Please wait...")
        dialog.show()
        val apiService = ApiClient.getClient(context).create(ApiService::class.java)
        val fileUpload = File(filePath)
        // Progress reaches the dialog only when context is an Activity, because the update is
        // posted to its UI thread; with any other context the updates are dropped.
        val progressRequestBody = ProgressRequestBodyKt(fileUpload, "multipart/form-data") { progress ->
            (context as? Activity)?.runOnUiThread {
                alert.updateProgress(progress)
            }
        }
        apiService.uploadDocument(
            MultipartBody.Part.createFormData("file",fileUpload.name,progressRequestBody),
            documentId.toString(),
            farmerId
        ).enqueue(object : retrofit2.Callback<DocumentUploadResponse> {
            override fun onResponse(
                call: retrofit2.Call<DocumentUploadResponse>,
                response: retrofit2.Response<DocumentUploadResponse>
            ) {
                dialog.dismiss()
                // An error status stored nothing, so it takes the failure path.
                if (!response.isSuccessful) return onFailure(call, Exception(response.message()))
                // The body or its file name may be null, and onSuccess then receives null.
                onSuccess(response.body()?.fileName)
            }

            override fun onFailure(call: retrofit2.Call<DocumentUploadResponse>, t: Throwable) {
                dialog.dismiss()
                Toast.makeText(context,"Unable to upload images",Toast.LENGTH_SHORT).show()
            }
        })
    

    }
}
