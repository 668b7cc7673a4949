package sk.gov.renrilio.network

import com.google.gson.Gson
import retrofit2.Retrofit

/**
 * A Retrofit client without a token, for the calls made before login and for the old sync
 * screens' uploads; same server and callback thread as ApiClient.
 */
object ApiClient3 {

    fun getClient(): Retrofit = ApiClient.build(null, null, Gson())
}
