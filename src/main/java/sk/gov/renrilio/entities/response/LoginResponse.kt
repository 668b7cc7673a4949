/*
 * Holds login result fields; none is nullable, and roles is a modifiable ArrayList.
 */
package sk.gov.renrilio.entities.response

data class LoginResponse(

    var token:String,
    var roles : ArrayList<String>,
    var user : Int,
    var status : Boolean,
    var error : String,
    var message: String,
)
