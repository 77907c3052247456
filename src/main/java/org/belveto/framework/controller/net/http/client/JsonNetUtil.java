package org.belveto.framework.controller.net.http.client;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json数据处理工具类
 */
public class JsonNetUtil {

    /**
     * Exact runtime classes, matched with equals, so only instances of exactly these classes take
     * the nested branches.
     */
    private static final Class<?> JSONOBJ_CLASS = new JSONObject().getClass();
    private static final Class<?> JSONARR_CLASS = new JSONArray().getClass();
    /**
     * Characters toUnicode leaves as they are; spaces, punctuation and non-ASCII are all escaped.
     */
    private static final String pcs = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * json转编码
     *
     * @param json
     * @return
     */
    public static String Json2UnicodeStr(JSONObject json) {
        StringBuffer sb = new StringBuffer();
        try {
            Iterator<String> it = json.keys();

            String key;
            // A comma follows each entry and the last is cut afterwards: {"a":1} gives {"a":"1"},
            // and an empty object gives {}.
            for (; it.hasNext(); sb.append(",")) {
                StringBuffer str = new StringBuffer();
                key = it.next();
                str.append("\"").append(key).append("\":");
                Object object = json.get(key);
                // 转换数据
                if (isUnJsonType(object)) {
                    str.append("\"").append(toUnicode(object.toString()))
                            .append("\"");
                } else if (object.getClass().equals(JSONOBJ_CLASS)) {
                    str.append(Json2UnicodeStr((JSONObject) object));
                } else if (object.getClass().equals(JSONARR_CLASS)) {
                    str.append(JsonArr2UnicodeStr((JSONArray) object));
                } else if (JSONObject.NULL.equals(object)) {
                    str.append("null");
                }
                sb.append(str);
            }

            // 去掉末尾多余的逗号
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.insert(0, "{");
            sb.append("}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * json数据处理转码
     *
     * @param jsonArray
     * @return
     */
    public static String JsonArr2UnicodeStr(JSONArray jsonArray) {
        StringBuffer bf = new StringBuffer();
        bf.append("[");
        int len = jsonArray.length();
        JSONObject jo = null;
        for (int i = 0; i < len; i++) {
            try {
                // Elements that are not objects make getJSONObject throw and are skipped, so
                // ["x",{"a":"b"}] gives [{"a":"b"}]; the length test keeps a skipped first element
                // from leaving a leading comma.
                jo = jsonArray.getJSONObject(i);
                if (bf.length() > 1) bf.append(",");
                bf.append(Json2UnicodeStr(jo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bf.append("]");
        return bf.toString();
    }

    /**
     * 是否是非json的基本数据类型
     *
     * @param object
     * @return
     */
    public static boolean isUnJsonType(Object object) {

        if (object instanceof String || object instanceof Integer
                || object instanceof Float || object instanceof Boolean
                || object instanceof Short || object instanceof Double
                || object instanceof Long || object instanceof BigDecimal
                || object instanceof BigInteger || object instanceof Byte)
            return true;
        else
            return false;
    }

    /**
     * 转码
     *
     * @return
     */
    public static String toUnicode(String string) {
        StringBuffer sb = new StringBuffer();
        char chr;

        for (int i = 0; i < string.length(); i++) {
            chr = string.charAt(i);
            if (pcs.indexOf(chr) == -1) {
                String hexadecimal = "0000" + Integer.toHexString(chr);
                sb.append("\\u").append(
                        hexadecimal.substring(hexadecimal.length() - 4,
                                hexadecimal.length()));
            } else {
                sb.append(chr);
            }
        }
        return sb.toString();
    }

    /**
     * 解码
     *
     * @param s
     * @return
     */
    public static String unicodeDecode(String s) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            final char c = s.charAt(i);
            // 是否是\\
            if (c == '\\' && i + 1 != s.length() && s.charAt(i + 1) == 'u') {
                final String hex = s.substring(i + 2, i + 6);
                sb.append((char) Integer.parseInt(hex, 16));
                i += 6;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

}
