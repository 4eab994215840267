package com.welmelix.app.ui

/**
 * One read-only row: icon · title · below-title info · optional progress bar · optional value ·
 * a "more" button. [progress] 0..100 shows a thin track (negative = none); [moreIcon] replaces the
 * "more" button's image and [moreLabel] becomes its content description. The "more" button is shown
 * only when [more] is set, and the row is clickable only when [click] is set.
 */
class Line(
    val icon: Int,
    val title: String,
    val info: String,
    val progress: Int = -1,
    val moreIcon: Int = 0,
    val moreLabel: String = "",
    /** Row-icon tint (0 = the icon's default tint). */
    val tint: Int = 0,
    /** Optional plain value shown on the row; hidden when empty. */
    val value: String = "",
    /** Bold the title. */
    val unread: Boolean = false,
    val click: (() -> Unit)? = null,
    val more: (() -> Unit)? = null,
)
