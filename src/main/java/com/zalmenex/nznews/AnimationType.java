package com.zalmenex.nznews;

/**
 * The animation that ActivityHooks.setupAnimation gives a screen's content layout.
 */
public enum AnimationType {
  /**
   * The only value; setupAnimation acts on it by clearing the layout animation.
   */
  NONE
}
