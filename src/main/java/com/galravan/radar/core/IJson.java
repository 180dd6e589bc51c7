package com.galravan.radar.core;

import org.json.JSONObject;

/**
 * 转换为 Json 抽象接口类
 */
interface IJson {

    /**
     * 将当前对象转换成 Json
     * 
     * @return Json 实体
     */
    JSONObject toJson();
}
