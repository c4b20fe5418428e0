/*
 * Role data reported when a role is created.
 */
package com.taltevel.helper.model;

/**
 * Immutable: every field is final and set once by the constructor, with no setters, and null
 * arguments are kept as given.
 */
public class CreateRoleParams {
    private final String userId;
    private final String channelUserId;
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    /**
     * A plain long with no unit fixed here; the value passes through as given.
     */
    private final long createRoleTime;
    private final String roleCareer;

    /**
     * Arguments follow field order, and adjacent Strings of the same type, such as serverId and
     * serverName or roleId and roleName, still compile when swapped, so callers must keep the
     * order exactly.
     */
    public CreateRoleParams(String userId, String channelUserId, String serverId, String serverName, String roleId,
                            String roleName, long createRoleTime, String roleCareer) {
        this.userId = userId;
        this.channelUserId = channelUserId;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.createRoleTime = createRoleTime;
        this.roleCareer = roleCareer;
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

    public long getCreateRoleTime() {
        return createRoleTime;
    }

    public String getRoleCareer() {
        return roleCareer;
    }

    @Override
    public String toString() {
        // Prints every field, including the role name and both user ids, so any log of this object
        // carries them.
        return "CreateRoleParams{userId=" + userId + ", channelUserId=" + channelUserId + ", serverId=" + serverId
                + ", serverName=" + serverName + ", roleId=" + roleId + ", roleName=" + roleName
                + ", createRoleTime=" + createRoleTime + ", roleCareer=" + roleCareer + "}";
    }
}
