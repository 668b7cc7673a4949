package com.evsavex.mla.network

/**
 * Fixed web addresses the app builds links from.
 */
object Route {

    /** The public web page of a news feed post; the post id is appended. */
    const val NEWS_FEED_WEB_PATH = "https://newsfeed-portal.example/view/newsfeed/web/"
}
