/* Stand-in for Xiaomi's game-center SDK (stubs/): the result of MiCommplatform.Init. */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> loginMethod, int gameConfig);

    void onMiSplashEnd();
}
