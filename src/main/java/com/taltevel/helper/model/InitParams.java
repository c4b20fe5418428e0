/*
 * Parameters of SDK initialisation; the platform needs none beyond the manifest's meta-data.
 */
package com.taltevel.helper.model;

public class InitParams {

    @Override
    public String toString() {
        return "InitParams{}";
    }
}
