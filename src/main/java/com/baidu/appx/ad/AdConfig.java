package com.baidu.appx.ad;

/**
 * 广告配置.
 */
public class AdConfig {
    /**
     * Banner进入动画方向.
     */
    public enum AnimateDirection {
        /**
         * 随机方向，须为第一项.
         */
        ADDIR_RANDOM,

        /**
         * 从左侧进入.
         */
        ADDIR_FROM_LEFT,

        /**
         * 从右侧进入.
         */
        ADDIR_FROM_RIGHT,

        /**
         * 从上方进入.
         */
        ADDIR_FROM_UP,

        /**
         * 从下方进入.
         */
        ADDIR_FROM_DOWN
    }
}
