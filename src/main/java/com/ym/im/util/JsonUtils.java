/*
 * Converts JSON through one shared Jackson ObjectMapper, which is thread-safe once configured.
 */
package com.ym.im.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public abstract class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @param clazz            目标类型
     * @param parameterClasses 目标类型的泛型参数
     */
    public static <T> T json2Obj(String json, Class<?> clazz, Class<?>... parameterClasses) throws IOException {
        // Builds a parameterised type, so json2Obj(s, MsgBody.class, ChatRecord.class) yields a
        // MsgBody whose data is a ChatRecord.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(clazz, parameterClasses));
    }

    public static String obj2Json(Object obj) throws JsonProcessingException {
        return MAPPER.writeValueAsString(obj);
    }
}
