/*
 * Holds one set of soil readings: nutrients, pH and organic matter, each as nullable text.
 */
package sk.gov.renrilio.entities

/**
 * Only id has a default, so every reading must be passed, even as null.
 */
data class SoilHealth(
    var id: Int? = null,
    var nitrogen: String?,
    var phosphorus: String?,
    var potassium: String?,
    var boron: String?,
    var sulphur: String?,
    var iron: String?,
    var copper: String?,
    var zinc: String?,
    var manganese: String?,
    var ph: String?,
    var organicMatter: String?
)
