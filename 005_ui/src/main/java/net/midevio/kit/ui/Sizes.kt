package net.midevio.kit.ui

// Size-token convenience aliases, bound from `Seq1Tokens.Size`.
object Sizes {
    /**
     * This must stay first. Object properties initialise top to bottom, so an alias declared above
     * this line would read `S` before it is assigned.
     */
    private val S = Seq1Tokens.Size

    // Icons.
    val iconXs = S.iconXs
    val iconS = S.iconS
    val icon = S.icon
    val iconL = S.iconL

    // Avatars / keys.
    val avatarS = S.avatarS
    val avatar = S.avatar
    val avatarL = S.avatarL
    val avatarXl = S.avatarXl
    val keyS = S.keyS
    val key = S.key
    val keyL = S.keyL
    val target = S.target
    /**
     * This is the only alias not taken from `S`; it comes from `Seq1Tokens.Component.Touch`.
     */
    val touchMin = Seq1Tokens.Component.Touch.min

    // Reading widths + keycap widths + box sizes.
    val measureNarrow = S.measureNarrow
    val measureSheet = S.measureSheet
    val measureReading = S.measureReading
    val measurePage = S.measurePage
    val measureWide = S.measureWide
    /**
     * The name differs from its source: it is exposed as `keyWidth` but bound to `S.keyW`.
     */
    val keyWidth = S.keyW
    val tile = S.tile
    val thumb = S.thumb
    val header = S.header
    val columnS = S.columnS
    val column = S.column
    val columnL = S.columnL
    val keyWide = S.keyWide
    // Scroll-cap budgets.
    val scrollCapS = S.scrollCapS
    val scrollCap = S.scrollCap
    val scrollCapL = S.scrollCapL
    val paneMin = S.paneMin
    val paneMax = S.paneMax
    // Breakpoints.
    val breakWide = S.breakWide
    val breakTri = S.breakTri
    // Skeleton / loading-placeholder bar widths.
    val skeletonLineS = S.skeletonLineS
    val skeletonLine = S.skeletonLine
    val skeletonTitle = S.skeletonTitle
    val handleW = S.handleW
    val handleH = S.handleH
    val dotS = S.dotS
    val dot = S.dot
    val banner = S.banner
    val profileAvatar = S.profileAvatar
    val qr = S.qr
    val editorMin = S.editorMin
    val boardColumnMin = S.boardColumnMin
    val boardColumnMax = S.boardColumnMax
    val previewCard = S.previewCard
    val unlockBox = S.unlockBox
    val keyColumnSheet = S.keyColumnSheet
}
