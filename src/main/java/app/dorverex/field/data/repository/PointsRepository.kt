package app.dorverex.field.data.repository

// Longest edge + size cap for a point photo before it's uploaded.
private const val MAX_PHOTO_DIMEN = 1600
/**
 * 5 * 1024 * 1024 = 5,242,880 bytes.
 */
private const val MAX_PHOTO_BYTES = 5 * 1024 * 1024
