/*
 * Lists the three backends a MessagingSigner reports through its kind property.
 */
package net.midevio.kit.core

enum class MessagingSignerKind { AMBER, NIP46, LOCAL_KEY }
