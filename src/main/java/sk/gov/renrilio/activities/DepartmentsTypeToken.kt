/*
 * Gson type token for decoding a JSON list of KeyValue departments.
 */
package sk.gov.renrilio.activities

import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.entities.KeyValue

internal class DepartmentsTypeToken : TypeToken<List<KeyValue?>?>()
