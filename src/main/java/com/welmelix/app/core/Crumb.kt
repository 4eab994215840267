/*
 * Plain id and name pair with value equality from the data class.
 */
package com.welmelix.app.core

data class Crumb(val id: Long, val name: String)
