package sk.gov.renrilio.activities

import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.entities.KeyValue

// -----------------------------------------------------------------
// Type Tokens
// -----------------------------------------------------------------
internal class QualificationsTypeToken : TypeToken<List<KeyValue?>?>()
