package infrared.tilematch.enums

/**
 * Defines the visual type or intent of a button.
 *
 * This enum is used to differentiate buttons based on their role
 * within the user interface.
 */
enum class ButtonType {

    /**
     * Represents a standard or neutral action button.
     */
    Normal,

    /**
     * Represents a destructive or high-risk action.
     */
    Destructive
}
