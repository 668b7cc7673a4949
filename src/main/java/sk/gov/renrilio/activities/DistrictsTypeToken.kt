/*
 * Gson type token for decoding a JSON list of District entries.
 */
package sk.gov.renrilio.activities

import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.entities.District

internal class DistrictsTypeToken : TypeToken<List<District?>?>()
