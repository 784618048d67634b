// Stand-in for Google Mobile Ads: the errors handed to load and show callbacks.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

internal fun noAdError() = LoadAdError(3, "No ad available: no ad network can be reached", "com.google.android.gms.ads")
