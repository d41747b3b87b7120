package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 后台任务进度：写入分布式缓存，前台按进度id轮询
 */
public class ProgressHelper {

    /**
     * Puts the progress under progressId: {desc, step, total, progress (percent), error, finished}.
     * Step -1 marks the task as finished (progress 100). Without a progressId nothing is written.
     */
    public static void refreshProgress(String desc, int step, int total, Boolean error, String progressId) {
        if (CadEmptyUtils.isEmpty(progressId)) {
            return;
        }
        boolean finished = step < 0;
        JSONObject progress = new JSONObject();
        progress.put("desc", desc);
        progress.put("step", step);
        progress.put("total", total);
        progress.put("progress", finished ? 100 : (total <= 0 ? 0 : Math.min(100, step * 100 / total)));
        progress.put("error", Boolean.TRUE.equals(error));
        progress.put("finished", finished);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(progressId, progress.toJSONString());
    }
}
