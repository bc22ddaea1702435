package com.belribex.lolicam;

import com.belribex.lolicam.entity.ResStat;
import com.belribex.lolicam.entity.StatisticsInfo;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad and resource statistics sent to the server. Ad slots: 1 settings, 2 album banner, 3 save
 * preview, 4 main exit, 5 editor exit, 6 launch, 11 home banner, 12 home gallery. Actions: 1 show,
 * 2 click, 3 download, 4 download finished.
 */
public final class AdStatistics {

    /**
     * Reports the action on the ad when the ad asks for statistics (isStatAd "1").
     */
    public static void reportAdIfEnabled(int slot, int action, String id, String isStatAd) {
        if (!"1".equals(isStatAd)) {
            return;
        }
        Map<String, String> params = signedParams();
        params.put("slot", String.valueOf(slot));
        params.put("action", String.valueOf(action));
        params.put("id", id);
        ApiConfig.addCommonParams(params);
        ApiConfig.post(ApiConfig.baseUrl + "lolicam/adStatistics.php", params, null);
    }

    /**
     * What a download started from an ad reports when it ends.
     */
    public static StatisticsInfo buildStatistics(int slot, String id) {
        return new StatisticsInfo(slot, id);
    }

    /**
     * Uploads the uses of stickers and templates.
     */
    public static void uploadResStats(List<ResStat> stats) {
        Map<String, String> params = signedParams();
        params.put("data", new Gson().toJson(stats));
        ApiConfig.addCommonParams(params);
        ApiConfig.post(ApiConfig.baseUrl + "lolicam/uploadResStat.php", params, null);
    }

    static Map<String, String> signedParams() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", ApiConfig.appId);
        ApiConfig.signParams(params, TimeUtil.currentTimestamp());
        return params;
    }
}
