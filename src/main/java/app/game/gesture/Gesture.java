/*
 * Enumerates touch gesture kinds for the scene and for single tiles.
 */
package app.game.gesture;

public enum Gesture {
    NONE,
    SCENE_DOUBLE_CLICK,
    SCENE_DRAG_START,
    SCENE_DRAG,
    SCENE_PINCH_START,
    SCENE_PINCH,
    TILE_DRAG_START,
    TILE_DRAG,
    TILE_ROTATE
}
