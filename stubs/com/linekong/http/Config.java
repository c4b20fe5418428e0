/* Stand-in for the publisher's HTTP library (stubs/): the region that HttpUtils.init is given. */
package com.linekong.http;

public class Config {
    public enum Channel {
        CHINA
    }
}
