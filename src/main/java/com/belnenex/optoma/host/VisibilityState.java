package com.belnenex.optoma.host;

/**
 * Three display states; GONE shows neither side.
 */
enum VisibilityState {
    GONE,      // 完全隐藏
    LEFT_VISIBLE,  // 左侧显示
    RIGHT_VISIBLE  // 右侧显示
}
