/*
 * Defines a plain Exception subclass that carries only a message string.
 */
package net.midevio.kit.core

class LinkUriException(message: String) : Exception(message)
