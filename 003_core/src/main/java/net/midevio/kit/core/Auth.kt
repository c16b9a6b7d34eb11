package net.midevio.kit.core

/**
 * Event kind NIP-98 assigns to HTTP auth events.
 */
const val NIP98_KIND = 27235
const val DEFAULT_AUTH_SESSION_PATH = "/api/auth/session"
const val SESSION_TOKEN_HEADER = "x-session-token"
