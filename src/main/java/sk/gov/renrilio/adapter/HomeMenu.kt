package sk.gov.renrilio.adapter

/**
 * One home menu entry: its label text and an image resource id.
 */
data class HomeMenu(var text: String, var image: Int) {


}
