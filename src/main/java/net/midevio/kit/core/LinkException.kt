package net.midevio.kit.core

/**
 * Thrown when the Link refuses a call, with the refusal's [reason] and
 * [status].
 */
class LinkException(val reason: String, val status: Int) :
    Exception("Link refused ($status): $reason")
