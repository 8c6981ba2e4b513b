/*
 * Names the preference files and builds per-difficulty keys by appending the difficulty number, so
 * each level keeps its own saved map, shuffle count, reveal flag and win count.
 */
package infrared.tilematch.constants

/**
 * Shared preference names and builders for per-difficulty preference keys.
 */
object GameConstants {
    const val PREFS_NAME: String = "TileMatchSaves"
    const val PREFS_FIRST_TIME_LAUNCH: String = "first_time_launch"
    const val PROGRESS_PREFS_NAME: String = "GameProgress"

    /**
     * For example, difficulty 2 yields "map_difficulty_2"; any Int is accepted, including
     * negatives.
     */
    fun mapKey(difficulty: Int): String = "map_difficulty_$difficulty"
    fun shuffleUsesKey(difficulty: Int): String = "shuffle_uses_difficulty_$difficulty"
    fun revealMapUsedKey(difficulty: Int): String = "reveal_map_used_difficulty_$difficulty"
    fun winsKey(difficulty: Int): String = "wins_difficulty_$difficulty"
}
