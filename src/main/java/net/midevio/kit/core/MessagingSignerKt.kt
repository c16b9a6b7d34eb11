@file:JvmName("MessagingSignerKt")

package net.midevio.kit.core

/**
 * The event kinds a messaging signer may sign.
 */
val MESSAGING_SIGN_KINDS: List<Int> = listOf(13, 4, 10050, 31078, 22242)

/**
 * The permission names for the cipher capabilities, as flat strings.
 */
val MESSAGING_CIPHER_PERMS: List<String> = listOf(
    "nip44_encrypt",
    "nip44_decrypt",
    "nip04_encrypt",
    "nip04_decrypt",
)
