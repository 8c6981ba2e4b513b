package infrared.tilematch.gamelogic

import android.util.Log
import infrared.tilematch.data.Tile

fun availableCharsForDifficulty(difficulty: Int): List<Char> = when (difficulty) {
    // Any difficulty outside 0..3, including negatives, gets the full 'a'..'r' set.
    0 -> ('a'..'d').toList() // Easiest
    1 -> ('a'..'f').toList()
    2 -> ('a'..'i').toList()
    3 -> ('a'..'o').toList()
    else -> ('a'..'r').toList() // Hardest
}

/**
 * Ensures that:
 * 1. No normal piece is permanently trapped behind other blocks (even walls if necessary).
 * 2. Every piece type appears a multiple of 3 times.
 *
 * If a normal piece is blocked by an intact wall, it sacrifices that *specific wall*.
 * It only returns null if a piece is truly isolated.
 */
fun ensurePlayabilityAndCorrectGrid(originalGrid: Array<Array<Tile?>>): Array<Array<Tile?>>? {
    // 1. Create a mutable copy of the grid to modify
    val mutableGrid = originalGrid.map { it.clone() }.toTypedArray()
    if (mutableGrid.isEmpty() || mutableGrid[0].isEmpty()) return mutableGrid

    val rows = mutableGrid.size
    // Column count comes from row 0, so rows are assumed to be equally long.
    val cols = mutableGrid[0].size

    // --- STAGE 1: Logical Playability (Iterative Wall Removal) ---
    // Ensure no piece is permanently trapped.

    for (r in 0 until rows) {
        for (c in 0 until cols) {
            // Pieces are checked in row-major order. Walls removed for an earlier piece stay
            // removed, so later pieces are checked against the opened grid.
            val tile = mutableGrid[r][c]
            // Skip empty spaces and other walls
            if (tile != null && !tile.isRemoved && !tile.isWall) {

                // While this piece is stuck (unreachable bottom), break walls behind it.
                while (!hasPathToBottom(rows, cols, mutableGrid, r, c)) {

                    // Find the specific wall path that currently blocks this piece
                    val wallPath = findWallPath(rows, cols, mutableGrid, r, c)

                    // Find the *first* wall in that path
                    val wallToRemove = wallPath.firstOrNull { it.isWall }

                    // Each pass removes one wall, so the loop ends within the grid's wall count. A
                    // null here means the route found had no wall to take.
                    if (wallToRemove != null) {
                        // Sacrifice that wall
                        mutableGrid[wallToRemove.row][wallToRemove.col] = null
                    } else {
                        // The piece cannot escape and no wall along its path can be removed.
                        // This is an unwinnable level design.
                        Log.e("TileCheck", "Unplayable level: Piece at [$r, $c] is permanently blocked.")
                        return null
                    }
                }
            }
        }
    }

    // --- STAGE 2: Tile Count Check (Multiple of 3) ---

    // Recount tiles because we removed some from the grid above.
    val countMap = mutableMapOf<Char, Int>()
    mutableGrid.flatten().filterNotNull().filter { !it.isRemoved && !it.isWall }.forEach {
        countMap[it.imageChar] = (countMap[it.imageChar] ?: 0) + 1
    }

    // A grid with no pieces passes as playable.
    if (countMap.values.isEmpty()) return mutableGrid

    // Verify every count is a multiple of 3
    for (count in countMap.values) {
        // Stage 1 removes only walls, so piece counts here equal the input's counts.
        if (count % 3 != 0) {
            Log.e("TileCheck", "Unplayable level: Unbalanced piece count. Counts: $countMap")
            // Fail the generation so that only playable levels are returned.
            return null
        }
    }

    return mutableGrid
}

/**
 * Finds a path from the start cell to the bottom row, preferring empty cells,
 * and returns the walls crossed along the way in the order they were met.
 */
private fun findWallPath(rows: Int, cols: Int, grid: Array<Array<Tile?>>, startRow: Int, startCol: Int): List<Tile> {
    val visited = Array(rows) { BooleanArray(cols) }
    // Queue stores (row, col, wallsCrossed)
    val queue = ArrayDeque<Triple<Int, Int, List<Tile>>>()

    queue.add(Triple(startRow, startCol, emptyList()))
    visited[startRow][startCol] = true

    val directions = listOf(Pair(-1, 0), Pair(1, 0), Pair(0, -1), Pair(0, 1))

    while (queue.isNotEmpty()) {
        val (r, c, currentPath) = queue.removeFirst()

        // A start cell already on the bottom row returns an empty list at once, so no wall is
        // taken from it.
        if (r == rows - 1) return currentPath // Found a path!

        for ((dr, dc) in directions) {
            val nr = r + dr
            val nc = c + dc

            if (nr in 0 until rows && nc in 0 until cols && !visited[nr][nc]) {
                val tile = grid[nr][nc]
                // Cells are marked when queued, not when dequeued, so each cell is reached at most
                // once, via whichever route queued it first.
                visited[nr][nc] = true

                // Empty or removed cells go to the front of the queue and are explored before wall
                // and piece cells already queued. This biases the route toward open space.
                if (tile == null || tile.isRemoved) {
                    // Prioritize empty paths
                    queue.addFirst(Triple(nr, nc, currentPath))
                } else if (tile.isWall) {
                    // Add wall to the path, no longer prioritize, just explore
                    queue.add(Triple(nr, nc, currentPath + tile))
                } else {
                    // Different piece, treat as path for now
                    queue.add(Triple(nr, nc, currentPath))
                }
            }
        }
    }

    // An empty result also comes back when the route found crosses no wall, and the caller treats
    // both cases alike.
    return emptyList() // No path to the bottom row at all
}

/**
 * Checks if there is a path to the bottom edge of the grid, respecting walls.
 */
private fun hasPathToBottom(rows: Int, cols: Int, grid: Array<Array<Tile?>>, startRow: Int, startCol: Int): Boolean {
    val visited = Array(rows) { BooleanArray(cols) }
    val queue = ArrayDeque<Pair<Int, Int>>()

    queue.add(Pair(startRow, startCol))
    visited[startRow][startCol] = true

    val directions = listOf(Pair(-1, 0), Pair(1, 0), Pair(0, -1), Pair(0, 1))

    while (queue.isNotEmpty()) {
        val (r, c) = queue.removeFirst()

        // Goal: Reached the bottom row
        if (r == rows - 1) {
            return true
        }

        for ((dr, dc) in directions) {
            val nr = r + dr
            val nc = c + dc

            if (nr in 0 until rows && nc in 0 until cols && !visited[nr][nc]) {
                val tile = grid[nr][nc]

                // AVOIDANCE: Do not traverse walls for the *pathfinder*.
                // This ensures we find a truly clear path to the bottom if one exists.
                if (tile?.isWall == true) {
                    // Walls are skipped without being marked, so another neighbour can look at
                    // them again, but they are never entered. Pieces and empty cells are passable.
                    continue
                }

                visited[nr][nc] = true
                queue.add(Pair(nr, nc))
            }
        }
    }
    return false
}

fun generateRandomTileMap(rows: Int, cols: Int, difficulty: Int): List<List<Tile?>> {
    val total = rows * cols

    // Share of cells left empty
    val empties = when (difficulty) {
        0 -> 0.4f
        1 -> 0.3f
        2 -> 0.2f
        3 -> 0.1f
        else -> 0.05f
    }
    // Share of cells turned into walls
    val walls = when (difficulty) {
        0 -> 0.1f // Light obstruction (10% walls)
        1 -> 0.2f
        2 -> 0.3f
        3 -> 0.35f
        else -> 0.4f // Heavy obstruction (40% walls)
    }

    val indices = (0 until total).shuffled().toMutableList()
    val wallCount = (total * walls).toInt()
    val wallIndices = indices.take(wallCount).toMutableSet()
    val remainingAfterWalls = indices.drop(wallCount).toMutableList()

    // Truncates toward zero. For example, 8×6 at difficulty 0 gives 4 walls and 19 empties,
    // leaving 25 piece cells, of which 24 are used. The leftover cell stays null.
    val emptyCount = (total * empties).toInt()
    val emptyIndices = remainingAfterWalls.take(emptyCount).toSet()
    val pieceIndices = remainingAfterWalls.drop(emptyCount).toMutableList()

    // Pool exactly for pieces
    val totalPiecesToPick = pieceIndices.size / 3 * 3
    val pickedPieceIndices = pieceIndices.take(totalPiecesToPick).toMutableList()

    val characters = availableCharsForDifficulty(difficulty)
    val charPool = mutableListOf<Char>()
    val remainingChars = characters.toMutableList()

    // Chars are taken in list order and cycle when the list runs out. For example, 24 pieces at
    // difficulty 0 give a,b,c,d,a,b,c,d, each three times.
    while (charPool.size < totalPiecesToPick) {
        if (remainingChars.isEmpty()) remainingChars.addAll(characters)
        val ch = remainingChars.removeAt(0)
        repeat(3) { charPool.add(ch) }
    }

    charPool.shuffle()

    val tiles = Array(rows) { Array<Tile?>(cols) { null } }
    // Flat index to cell. For example, index 14 with 6 columns gives row 2, column 2.
    val pendingPiecePositions = pickedPieceIndices.map { Pair(it / cols, it % cols) }.toMutableList()

    // Assign pieces three at a time while positions remain
    val triplets = charPool.chunked(3)
    for (triplet in triplets) {
        // Only the first char of each shuffled chunk is placed, three times. So every char's count
        // stays a multiple of 3, though it may differ from the pool's counts.
        val ch = triplet.first()
        if (pendingPiecePositions.size >= 3) {
            val positions = pendingPiecePositions.take(3)
            val (r1, c1) = positions[0]
            val (r2, c2) = positions[1]
            val (r3, c3) = positions[2]

            tiles[r1][c1] = Tile(r1, c1, ch)
            tiles[r2][c2] = Tile(r2, c2, ch)
            tiles[r3][c3] = Tile(r3, c3, ch)

            pendingPiecePositions.removeAll(listOf(positions[0], positions[1], positions[2]))
        }
    }

    // Assign walls
    for (idx in wallIndices) {
        val r = idx / cols
        val c = idx % cols
        if (tiles[r][c] == null) {
            tiles[r][c] = Tile(r, c, 'x', isWall = true)
        }
    }

    // --- Validate the grid, regenerating if it cannot be made playable ---
    val verifiedTiles = ensurePlayabilityAndCorrectGrid(tiles)

    if (verifiedTiles == null) {
        Log.e("Generator", "❌ Unplayable level after correction attempt. Regenerating.")
        // Retries with a fresh shuffle. There is no limit on the number of attempts.
        return generateRandomTileMap(rows, cols, difficulty)
    }

    // The output is converted to an immutable List<List<Tile?>> to match the function signature
    return verifiedTiles.map { it.toList() }
}
