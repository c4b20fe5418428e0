/* Stand-in for the publisher's HTTP library (stubs/): the result of HttpUtils.post. */
package com.linekong.http;

import org.json.JSONObject;

public interface HttpListener {
    void onSuccess(JSONObject jsonObject);

    void onFailure(int statusCode, String msg);
}
