/*
 * An immutable record of a driver's id, name and contact fields.
 */
package model

data class UserDriver(
    val id: Long,
    val name: String,
    val email: String,
    val mobile: String,
    val phone: Int,
    val urlImage: String
)
