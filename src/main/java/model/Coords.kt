/*
 * An immutable record of an id, a latitude and longitude, and two deltas.
 */
package model

data class Coords(val id: Long, val lat: Double, val lng: Double, val latDelta: Double, val lngDelta: Double)
