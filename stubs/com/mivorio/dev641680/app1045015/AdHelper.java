package com.mivorio.dev641680.app1045015;

/**
 * Plain stand-in for the ad service, which is not rebuilt: the screens call it when their
 * contentAdLayout is ready and on restart. It loads nothing, so contentAdLayout stays empty.
 */
public class AdHelper {

    /** Would load an ad into contentAdLayout. */
    public static void load() {
    }

    /** Would refresh the ad shown in contentAdLayout. */
    public static void refresh() {
    }
}
