/*
 * The logged-in user and the current role, shared by the SDK entry points and the platform code.
 */
package com.taltevel.helper.utils;

public class User {
    public static String userId = "";
    public static String channelUserId = "";
    public static String serverId = "";
    public static String serverName = "";
    public static String roleId = "";
    public static String roleName = "";
    public static int roleLevel;
    public static int roleVip;
    public static String roleUnion = "";
    public static String roleBalance = "";
    public static String roleCareer = "";
    public static String roleProfession = "";
    public static String roleGender = "";
    public static String roleFaction = "";
    public static long createRoleTime;

    public static String gameId = "";
    public static String channelVersion = "";
    public static String channelId = "";
}
