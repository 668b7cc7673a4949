package sk.gov.renrilio.entities.response

/**
 * A null or empty error means the OTP was sent.
 */
data class OtpResponse(
    var error: String?
)
