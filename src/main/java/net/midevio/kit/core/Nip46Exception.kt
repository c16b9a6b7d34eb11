package net.midevio.kit.core

/** Failure of a NIP-46 remote-signing request. */
class Nip46Exception(message: String) : Exception(message)
