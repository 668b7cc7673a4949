package sk.gov.renrilio.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit clients for ApiService against the backend at BASE_URL. Requests carry the
 * token saved at login (SharedPref "token") as "Authorization: Bearer <token>"; a 401 to such a
 * request sets SharedPref "isTokenExpired" and a successful one clears it. Callbacks run on the
 * main looper, as Retrofit does on a phone.
 */
object ApiClient {

    /** The backend's base URL: the one server setting. System property "renrilio.server" overrides the default. */
    var BASE_URL: String = System.getProperty("renrilio.server") ?: "http://127.0.0.1:8080/"

    // One connection pool and dispatcher for every client; each client only adds its token.
    private val http = OkHttpClient()

    /** A client with the token saved in SharedPref (read now, so a new login is picked up). */
    fun getClient(context: Context?): Retrofit = build(context, token(context), Gson())

    /** A client with the given token. */
    fun getNewClient(context: Context?, token: String?): Retrofit = build(context, token, Gson())

    /** Like getClient, but null fields are written into request bodies. */
    fun getNullableClient(context: Context?): Retrofit =
        build(context, token(context), GsonBuilder().serializeNulls().create())

    private fun token(context: Context?): String? = context?.let { SharedPref.getString(it, "token") }

    internal fun build(context: Context?, token: String?, gson: Gson): Retrofit {
        val client = if (token.isNullOrEmpty()) http else http.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            val response = chain.proceed(request)
            val appContext = context?.applicationContext
            if (appContext != null && (response.code() == 401 || response.isSuccessful)) {
                val expired = response.code() == 401
                // Posted before Retrofit posts the callback, so the callback already sees the flag.
                Handler(Looper.getMainLooper()).post { SharedPref.putBoolean(appContext, "isTokenExpired", expired) }
            }
            response
        }.build()
        val baseUrl = if (BASE_URL.endsWith("/")) BASE_URL else "$BASE_URL/"
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }
}
