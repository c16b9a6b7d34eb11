package net.midevio.kit.core

/**
 * An error reply from a provider API, with its HTTP [status].
 */
class ApiException(val status: Int, message: String) : Exception(message) {
    val isUnauthorised get() = status == 401
    val isNotFound get() = status == 404
    /**
     * Covers 408 timeout, 429 rate limiting and every 5xx server error.
     */
    val isTransient get() = status == 408 || status == 429 || status in 500..599
}
