/*
 * Name of the Unity game object that receives the SDK's messages; the Unity side sets it.
 */
package com.taltevel.helper.base;

public class UnitySendMessage {
    public static String GAMEOBJ = "";
}
