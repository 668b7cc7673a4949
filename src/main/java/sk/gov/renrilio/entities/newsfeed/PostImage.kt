/*
 * Names one image file attached to a feed post.
 */
package sk.gov.renrilio.entities.newsfeed

data class PostImage(var fileName:String)
