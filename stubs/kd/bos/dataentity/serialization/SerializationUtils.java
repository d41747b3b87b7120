package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.serialization.SerializationUtils}: JSON
 * text to and from objects, through fastjson. A blank text reads as null; a json-lib
 * {@code net.sf.json.JSONObject} is read by json-lib itself.
 */
public class SerializationUtils {

    public static <T> List<T> fromJsonStringToList(String text, Class<T> itemType) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parseArray(text, itemType);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (type == net.sf.json.JSONObject.class) {
            return type.cast(net.sf.json.JSONObject.fromObject(text));
        }
        return JSON.parseObject(text, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
