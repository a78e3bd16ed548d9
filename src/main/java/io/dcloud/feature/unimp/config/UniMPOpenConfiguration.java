package io.dcloud.feature.unimp.config;

import org.json.JSONObject;

/**
 * 打开小程序的配置信息
 */
public class UniMPOpenConfiguration {
    /**
     * 扩展数据
     */
    public JSONObject extraData = new JSONObject();
    /**
     * 小程序打开路径
     */
    public String path;
    /**
     * 启动画面的类
     */
    public Class splashClass;

    /**
     * 指定具体页面的路由path,该参数不推荐使用
     */
    @Deprecated
    public String redirectPath;

    /**
     * 指定具体页面的路由的参数 ,该参数不推荐使用
     */
    @Deprecated
    public JSONObject arguments = new JSONObject();
}
