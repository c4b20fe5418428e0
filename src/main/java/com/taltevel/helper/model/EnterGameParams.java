/*
 * Role data reported when a role enters the game. Union, balance, career, gender and faction
 * are not given by the constructor; their setters give them, and unset ones stay null.
 */
package com.taltevel.helper.model;

/**
 * The constructor fixes nine fields for the object's life, covering identity, server, levels and
 * creation time; only the five optional fields can change afterwards.
 */
public class EnterGameParams {
    private final String userId;
    private final String channelUserId;
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    /**
     * Levels are plain ints with no range check, so zero and negative values are stored as given.
     */
    private final int roleLevel;
    private final int vipLevel;
    private final long createRoleTime;
    /**
     * Optional fields start null rather than empty, unlike the empty-string defaults in User, so
     * code that copies them into User meets null until a setter has run.
     */
    private String roleUnion;
    /**
     * Balance is text rather than a number, as in RoleUpdateParams.
     */
    private String roleBalance;
    private String roleCareer;
    private String roleGender;
    private String roleFaction;

    /**
     * Six Strings, then two ints, then a long: a swapped pair of Strings or of the two levels
     * still compiles, so the positional order must be kept.
     */
    public EnterGameParams(String userId, String channelUserId, String serverId, String serverName, String roleId,
                           String roleName, int roleLevel, int vipLevel, long createRoleTime) {
        this.userId = userId;
        this.channelUserId = channelUserId;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.vipLevel = vipLevel;
        this.createRoleTime = createRoleTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public long getCreateRoleTime() {
        return createRoleTime;
    }

    public String getRoleUnion() {
        return roleUnion;
    }

    public String getRoleBalance() {
        return roleBalance;
    }

    public String getRoleCareer() {
        return roleCareer;
    }

    public String getRoleGender() {
        return roleGender;
    }

    public String getRoleFaction() {
        return roleFaction;
    }

    /**
     * Each setter returns void and overwrites any earlier value, and passing null puts the field
     * back to unset.
     */
    public void setRoleUnion(String roleUnion) {
        this.roleUnion = roleUnion;
    }

    public void setRoleBalance(String roleBalance) {
        this.roleBalance = roleBalance;
    }

    public void setRoleCareer(String roleCareer) {
        this.roleCareer = roleCareer;
    }

    public void setRoleGender(String roleGender) {
        this.roleGender = roleGender;
    }

    public void setRoleFaction(String roleFaction) {
        this.roleFaction = roleFaction;
    }

    @Override
    public String toString() {
        // Unset optional fields print as null.
        return "EnterGameParams{userId=" + userId + ", channelUserId=" + channelUserId + ", serverId=" + serverId
                + ", serverName=" + serverName + ", roleId=" + roleId + ", roleName=" + roleName
                + ", roleLevel=" + roleLevel + ", vipLevel=" + vipLevel + ", createRoleTime=" + createRoleTime
                + ", roleUnion=" + roleUnion + ", roleBalance=" + roleBalance + ", roleCareer=" + roleCareer
                + ", roleGender=" + roleGender + ", roleFaction=" + roleFaction + "}";
    }
}
