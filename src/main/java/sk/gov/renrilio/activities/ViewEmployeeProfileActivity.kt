package sk.gov.renrilio.activities

import androidx.appcompat.app.AppCompatActivity

class ViewEmployeeProfileActivity : AppCompatActivity()
