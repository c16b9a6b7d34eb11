package net.midevio.kit.core

/** kind 24133 — the NIP-46 remote-signing event kind. */
const val NIP46_KIND = 24133
