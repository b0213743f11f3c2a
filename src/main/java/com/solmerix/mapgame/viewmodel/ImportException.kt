/*
 * Exception type that carries a message and an optional underlying cause.
 */
package com.solmerix.mapgame.viewmodel

class ImportException(message: String, cause: Throwable? = null) : Exception(message, cause)
