package net.midevio.kit.desktop

/**
 * The two window kinds the chrome gate checks.
 */
enum class ChromeKind { Main, Compact }
