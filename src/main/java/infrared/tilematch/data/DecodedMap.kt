package infrared.tilematch.data

/**
 * Result of decoding a packed map string into live tile objects.
 */
data class DecodedMap(
    val tiles: List<List<Tile?>>,
    val matchAreaChars: List<Char>,
    val maxMatchAreaSize: Int
)
