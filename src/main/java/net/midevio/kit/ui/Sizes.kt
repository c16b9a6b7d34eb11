package net.midevio.kit.ui

// Size-token convenience aliases, bound from `Seq1Tokens.Size`.
object Sizes {
    /**
     * This must stay first. Object properties initialise top to bottom, so an alias declared above
     * this line would read `S` before it is assigned.
     */
    private val S = Seq1Tokens.Size

    // Icons.
    val iconXs = S.IconXs
    val iconS = S.IconS
    val icon = S.Icon
    val iconL = S.IconL

    // Avatars / keys.
    val avatarS = S.AvatarS
    val avatar = S.Avatar
    val avatarL = S.AvatarL
    val avatarXl = S.AvatarXl
    val keyS = S.KeyS
    val key = S.Key
    val keyL = S.KeyL
    val target = S.Target
    /**
     * This is the only alias not taken from `S`; it comes from `Seq1Tokens.Component.Touch`.
     */
    val touchMin = Seq1Tokens.Component.Touch.Min

    // Reading widths + keycap widths + box sizes.
    val measureNarrow = S.MeasureNarrow
    val measureSheet = S.MeasureSheet
    val measureReading = S.MeasureReading
    val measurePage = S.MeasurePage
    val measureWide = S.MeasureWide
    /**
     * The name differs from its source: it is exposed as `keyWidth` but bound to `S.KeyW`.
     */
    val keyWidth = S.KeyW
    val tile = S.Tile
    val thumb = S.Thumb
    val header = S.Header
    val columnS = S.ColumnS
    val column = S.Column
    val columnL = S.ColumnL
    val keyWide = S.KeyWide
    // Scroll-cap budgets.
    val scrollCapS = S.ScrollCapS
    val scrollCap = S.ScrollCap
    val scrollCapL = S.ScrollCapL
    val paneMin = S.PaneMin
    val paneMax = S.PaneMax
    // Breakpoints.
    val breakWide = S.BreakWide
    val breakTri = S.BreakTri
    // Skeleton / loading-placeholder bar widths.
    val skeletonLineS = S.SkeletonLineS
    val skeletonLine = S.SkeletonLine
    val skeletonTitle = S.SkeletonTitle
    val handleW = S.HandleW
    val handleH = S.HandleH
    val dotS = S.DotS
    val dot = S.Dot
    val banner = S.Banner
    val profileAvatar = S.ProfileAvatar
    val qr = S.Qr
    val editorMin = S.EditorMin
    val boardColumnMin = S.BoardColumnMin
    val boardColumnMax = S.BoardColumnMax
    val previewCard = S.PreviewCard
    val unlockBox = S.UnlockBox
    val keyColumnSheet = S.KeyColumnSheet
}
