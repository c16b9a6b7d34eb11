package net.midevio.kit.ui

/** Error-correction level for [qrMatrix]. */
enum class QrLevel { M, H }
