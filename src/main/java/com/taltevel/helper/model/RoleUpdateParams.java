/*
 * Role data reported when a role's level changes. The union is not given by the constructor;
 * setRoleUnion gives it, and unset it stays null.
 */
package com.taltevel.helper.model;

/**
 * Carries only role data and no user or server fields, and unlike EnterGameParams its balance is
 * fixed by the constructor.
 */
public class RoleUpdateParams {
    private final String roleId;
    private final String roleName;
    private final int roleLevel;
    private final int vipLevel;
    private final String roleBalance;
    /**
     * The only mutable field; it stays null until setRoleUnion is called.
     */
    private String roleUnion;

    /**
     * Levels are stored without checks, so zero or negative values pass through.
     */
    public RoleUpdateParams(String roleId, String roleName, int roleLevel, int vipLevel, String roleBalance) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.vipLevel = vipLevel;
        this.roleBalance = roleBalance;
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

    public String getRoleBalance() {
        return roleBalance;
    }

    public String getRoleUnion() {
        return roleUnion;
    }

    /**
     * Calling again replaces the union, and null resets it to unset.
     */
    public void setRoleUnion(String roleUnion) {
        this.roleUnion = roleUnion;
    }

    @Override
    public String toString() {
        return "RoleUpdateParams{roleId=" + roleId + ", roleName=" + roleName + ", roleLevel=" + roleLevel
                + ", vipLevel=" + vipLevel + ", roleBalance=" + roleBalance + ", roleUnion=" + roleUnion + "}";
    }
}
