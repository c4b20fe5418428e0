/*
 * Names of the string resources (values/config.xml) that the launcher looks up: the game's main
 * Activity for relaunches, the first Activity of the game, and an optional cmcc entry Activity.
 */
package com.taltevel.helper.utils;

public class Define {
    public static final byte[] gameMainName = "GameMainActivity".getBytes();
    public static final byte[] gameClassName = "GameClass".getBytes();
    public static final byte[] cmccEnterName = "CmccEnterClass".getBytes();
}
