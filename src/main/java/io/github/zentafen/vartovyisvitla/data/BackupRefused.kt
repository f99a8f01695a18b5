/*
 * A plain Exception subclass that carries only a message, no cause.
 */
package io.github.zentafen.vartovyisvitla.data

class BackupRefused(message: String) : Exception(message)
