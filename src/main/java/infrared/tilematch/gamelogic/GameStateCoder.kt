package infrared.tilematch.gamelogic

import infrared.tilematch.data.DecodedMap
import infrared.tilematch.data.Tile

/**
 * Converts a map string into a layout-only map string.
 *
 * This operation:
 * - Keeps the column count field
 * - Lowercases all letters in the tile field except the wall markers 'W' and 'x'
 * - Drops the match area contents and sets the match area size to 7
 *
 * @param mapCode The map string in the format:
 *                columns|rleEncodedTiles|matchAreaTiles|maxMatchAreaSize
 * @return A layout string with all tiles lowercased, an empty match area and a match area size of 7.
 */
fun extractLayoutFromMapString(mapCode: String): String {
    val parts = mapCode.split('|')
    if (parts.size < 2) return mapCode // Return original if format is unexpected
    val cols = parts[0]
    val tileLayout = parts[1]
    val normalizedLayout = buildString {
        for (char in tileLayout) {
            when {
                // 'W' must stay uppercase: uppercase marks removed tiles, so lowercasing it would
                // turn a wall into an ordinary tile.
                char == 'W' || char == 'x' -> append(char) // Keep wall markers
                // Lowercasing turns every removed tile back into an unremoved one.
                char.isLetter() -> append(char.lowercaseChar()) // Convert all tiles to lowercase
                else -> append(char) // Keep all non-letters
            }
        }
    }
    // Any match area contents and size in the input are discarded.
    return "$cols|$normalizedLayout||7"
}

/////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Serializes the current game state (tile grid and match area) to a compact RLE-encoded string.
 *
 * The encoded string consists of four pipe-delimited fields:
 *
 * <pre>
 * columns|rleEncodedTiles|matchAreaTiles|maxMatchAreaSize
 * </pre>
 *
 * - The first field is the number of columns in the grid (the size of the first row).
 * - The second is a run-length encoded (RLE) representation of all tiles (visible, removed, or wall).
 * - The third is a list of characters representing the current contents of the match queue.
 * - The fourth is the size of the match area window (e.g., `7`).
 *
 * If the grid has no columns, the string `"0|||7"` is returned.
 *
 * @param tiles 2D list representing the current state of the game grid. Null entries represent empty cells.
 * @param matchArea List of tiles currently in the player's match area.
 * @param maxMatchAreaSize Maximum number of tiles allowed in the match area.
 *
 * @return A string representation of the current game state in the format:
 *         `"columns|rle|matchareatiles|maxMatchAreaSize"`
 */
fun encodeGameStateToString(tiles: List<List<Tile?>>, matchArea: List<Tile>, maxMatchAreaSize: Int): String {
    // Width comes from the first row only; the decoder splits rows by this width.
    val cols = tiles.firstOrNull()?.size ?: 0

    // An empty grid ignores matchArea and maxMatchAreaSize.
    if (cols == 0) return "0|||7"

    // Convert tile grid to a flat list of characters
    val allTileChars = tiles.flatten().map { tile ->
        when {
            tile == null -> '.'
            // Checked before isRemoved, so a removed wall still encodes as 'W'.
            tile.isWall -> 'W'
            // Uppercase tells the decoder to set isRemoved, so tile chars must be lowercase
            // letters, never digits or '|'.
            tile.isRemoved -> tile.imageChar.uppercaseChar()
            else -> tile.imageChar
        }
    }

    // Perform Run-Length Encoding on the tile characters
    val rleBuilder = StringBuilder()
    var i = 0
    while (i < allTileChars.size) {
        val char = allTileChars[i]
        var count = 1
        i++
        while (i < allTileChars.size && allTileChars[i] == char) {
            count++
            i++
        }
        // Single runs carry no count, e.g. "aaab" encodes as "3ab".
        if (count > 1) rleBuilder.append(count)
        rleBuilder.append(char)
    }
    // Only characters are kept; decoded match area entries have no grid position.
    val matchAreaTileChars = matchArea.joinToString("") { it.imageChar.toString() }

    return "$cols|$rleBuilder|$matchAreaTileChars|$maxMatchAreaSize"
}

/////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Deserializes an RLE-encoded map string into a [DecodedMap] object representing the game state.
 *
 * The input string is expected to follow the format:
 * `columns|rleEncodedTiles|matchAreaTileChars|maxMatchAreaSize`
 *
 * - `columns`: Number of columns in the tile grid (the length of each row).
 * - `rleEncodedTiles`: Run-length encoded representation of all tiles (visible, removed, or wall).
 * - `matchAreaTileChars`: Characters representing tiles already present in the match area.
 * - `maxMatchAreaSize`: Maximum number of tiles allowed in the match area.
 *
 * If the input string has fewer than four fields, a default [DecodedMap] is returned.
 *
 * @param mapString The encoded map string to decode.
 *
 * @return A [DecodedMap] containing the reconstructed tile grid, the initial match area contents,
 *         and the maximum match area capacity.
 */
fun decodeStringToGameState(mapString: String): DecodedMap {
    val parts = mapString.split('|')
    // Fewer than four fields yields an empty grid and size 7.
    if (parts.size < 4) return DecodedMap(emptyList(), emptyList(), 7)

    val cols = parts[0].toIntOrNull() ?: 0
    val rleData = parts[1]
    val matchAreaChars = parts[2]
    val maxMatchAreaSize = parts[3].toIntOrNull() ?: 7

    val decodedTileLayout = buildString {
        var i = 0
        while (i < rleData.length) {
            var countStr = ""
            // 1. Parse the number prefix
            while (i < rleData.length && rleData[i].isDigit()) {
                countStr += rleData[i]
                i++
            }
            // No digit prefix means a run of one; "12a" expands to twelve 'a'.
            val count = countStr.toIntOrNull() ?: 1

            // 2. Append the character
            val char = rleData.getOrNull(i)
            if (char != null) {
                repeat(count) { append(char) }
            }
            // Trailing digits with no following character add nothing.
            i++
        }
    }

    // An unparsable or zero column count still keeps the match area.
    if (cols == 0 || decodedTileLayout.isEmpty()) return DecodedMap(emptyList(), matchAreaChars.toList(), maxMatchAreaSize)

    // If the length is not a multiple of cols, the last row is shorter.
    val tileGrid = decodedTileLayout.chunked(cols).mapIndexed { r, rowString ->
        rowString.mapIndexed { c, char ->
            when {
                char == '.' -> null
                // Walls are rebuilt with image 'x'.
                char == 'W' -> Tile(row = r, col = c, initialImageChar = 'x', isWall = true)
                char.isUpperCase() -> Tile(row = r, col = c, initialImageChar = char.lowercaseChar()).also { it.isRemoved = true }
                else -> Tile(row = r, col = c, initialImageChar = char)
            }
        }
    }

    return DecodedMap(tileGrid, matchAreaChars.toList(), maxMatchAreaSize)
}
