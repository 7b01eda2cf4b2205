/*
 * Callback invoked when boot-phase detection completes, receiving its results as a string map.
 */
package com.ali.telescope.listener;

import java.util.HashMap;

public interface BootListener {

    /**
     * 启动阶段检测完成时调用
     * @param params 返回的参数
     */
    public void OnAccurateBootFinished(HashMap<String, String> params);

}
