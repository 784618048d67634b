package com.prisalio.auth.utils

/**
 * constants of the module
 * */
object C {
	/**
	 * Log tag for every message in this module.
	 */
	const val MODULE = "Auth-Android"
}
