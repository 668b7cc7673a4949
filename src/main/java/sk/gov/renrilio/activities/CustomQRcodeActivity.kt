package sk.gov.renrilio.activities

import com.journeyapps.barcodescanner.CaptureActivity

class CustomQRcodeActivity : CaptureActivity()
