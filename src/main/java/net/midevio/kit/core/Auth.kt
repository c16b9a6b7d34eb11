package net.midevio.kit.core

/** Kind 27235 (NIP-98 HTTP auth). */
const val NIP98_KIND = 27235
const val DEFAULT_AUTH_SESSION_PATH = "/api/auth/session"
const val SESSION_TOKEN_HEADER = "x-session-token"

/**
 * The NIP-46 permission string for an app: NIP-98 auth plus its own app kinds,
 * deduplicated, followed by `get_public_key`.
 *
 * [APPROVAL_SIGN_KINDS] are filtered out: they are approved per send rather
 * than covered by a standing `sign_event` grant.
 */
fun nip46Perms(extraKinds: List<Int> = emptyList()): String =
    (listOf(NIP98_KIND) + extraKinds)
        .distinct()
        .filterNot { it in APPROVAL_SIGN_KINDS }
        .joinToString(",") { "sign_event:$it" } + ",get_public_key"

/**
 * [nip46Perms] plus the messaging signing kinds ([MESSAGING_SIGN_KINDS]) and
 * the messaging cipher permissions ([MESSAGING_CIPHER_PERMS]).
 *
 * Unlike [nip46Perms], this does NOT filter [APPROVAL_SIGN_KINDS] out.
 */
fun nip46MessagingPerms(extraKinds: List<Int> = emptyList()): String =
    (listOf(NIP98_KIND) + extraKinds + MESSAGING_SIGN_KINDS)
        .distinct()
        .joinToString(",") { "sign_event:$it" } +
        "," + MESSAGING_CIPHER_PERMS.joinToString(",") + ",get_public_key"
