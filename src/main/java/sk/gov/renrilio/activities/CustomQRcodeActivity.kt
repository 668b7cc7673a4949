package sk.gov.renrilio.activities

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The QR scanner DrawerActivity starts through zxing's IntentIntegrator; the scanned text (a
 * farmer code) comes back through IntentIntegrator.parseActivityResult.
 */
class CustomQRcodeActivity : CaptureActivity()
