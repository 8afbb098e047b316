/*
 * Wraps the typed result of a reply: the class given to the constructor tells parserBody which
 * type to build from the JSON, and getResultEntity returns what was built.
 */
package com.wellara.core.network.model;

import app.json.JsonUtils;

import org.json.JSONObject;

/**
 * 应用网络接口返回内容基类
 */
public class BaseResponse<E> {
    protected E resultEntity;
    private Class<E> mEntityClass;

    public BaseResponse(Class<E> entityClass) {
        mEntityClass = entityClass;
    }

    public E getResultEntity() {
        return resultEntity;
    }

    /**
     *
     * 解析数据
     * @param json      解析的json
     * @param healthy   未使用
     * @return
     */
    @Deprecated
    public boolean parserBody(String json, JSONObject healthy) {
        return parserBody(json);
    }

    public boolean parserBody(String json) {
        resultEntity = JsonUtils.fromJson(json, mEntityClass);
        // False when JsonUtils returns null.
        return resultEntity != null;
    }
}
