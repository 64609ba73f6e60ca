/*
 * An immutable pair of an id and a session token string.
 */
package model

data class SystemLocal(val id: Long, val token: String)
