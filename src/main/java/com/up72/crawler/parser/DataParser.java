/*
 * Turns a flat field map, as built by ParseHelper.getFields, into rows. Multi-value fields arrive
 * as indexed keys "name__0", "name__1" and so on. The constructor counts entries per base name.
 * The row count comes from the major key's count, or is 1 for any non-empty map. For each row,
 * every base name gets its indexed value when it is a multi-value key, the current time for
 * ADD_TIME, and otherwise the same single value. Rows come back as sorted maps or as beans filled
 * through String setters.
 */
package com.up72.crawler.parser;

import com.up72.crawler.util.ObjectUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class DataParser {
    //key=属性的名字，Integer=属性的个数
    private Map<String, Integer> keyMap = new TreeMap<String, Integer>();

    /**
     * Raw entries with their original keys, indexed ones included.
     */
    private Map<String, String> valueMap = new TreeMap<String, String>();

    //主关键字
    private String majorKey;

    private Map<String, String> map = null;

    private String[] multiValueKeys = null;

    public DataParser(Map<String, String> map, String majorKey, String multiValueKeyStr) {
        // The map must not be null: init, called from this constructor, iterates it.
        this.map = map;
        this.majorKey = majorKey;
        if (ObjectUtils.isNotEmpty(multiValueKeyStr)) {
            // StringUtils.split treats "|" as a separator and drops empty tokens, so the trailing
            // "|" that getFields appends yields no empty key. For example, "img|tag|" gives
            // ["img", "tag"].
            multiValueKeys = StringUtils.split(multiValueKeyStr, "|");
        }
        init();
    }

    public DataParser(Map<String, String> map, String majorKey) {
        this(map, majorKey, null);
    }

    public void init() {
        Set<Map.Entry<String, String>> set = map.entrySet();
        Map.Entry<String, String> entry = null;
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            entry = it.next();
            add(entry.getKey(), entry.getValue());
        }
    }

    private void add(String key, String value) {
        // Base name is the part before the first "__". For example, "img__2" counts toward "img",
        // while "title" counts toward itself.
        String tmpKey = key.split("__")[0];
        valueMap.put(key, value);
        if (keyMap.containsKey(tmpKey)) {
            keyMap.put(tmpKey, keyMap.get(tmpKey) + 1);
        } else {
            keyMap.put(tmpKey, 1);
        }
    }

    //求出属性最大的个数,返回属性个数的大小
    private int getMaxColumnSize() {
        // Example: major key "img" with img__0, img__1 and img__2 gives 3 rows. Without a usable
        // major key, a non-empty map gives a single row and an empty map gives none.
        if (ObjectUtils.isNotEmpty(majorKey) && keyMap.containsKey(majorKey)) {
            return keyMap.get(majorKey);
        } else {
            return map != null && map.size() > 0 ? 1 : 0;
        }
    }

    public <T> List<T> getList(Class<T> rspClass) {
        List<T> list = new ArrayList<T>();
        Set<Map.Entry<String, Integer>> set = keyMap.entrySet();
        Map.Entry<String, Integer> entry = null;
        int count = getMaxColumnSize();       //属性最大的个数
        for (int i = 0; i < count; i++) {
            T rsp = null;
            try {
                rsp = rspClass.newInstance();
                Iterator<Map.Entry<String, Integer>> it = set.iterator();
                while (it.hasNext()) {
                    entry = it.next();
                    String key = entry.getKey();
                    String value = getValue(key, i);
                    // Setter name is derived from the base name: "title" becomes setTitle with one
                    // argument. A missing setter or a null value is swallowed by invokeMethod,
                    // leaving that property unset.
                    invokeMethod(rsp, "set" + key.substring(0, 1).toUpperCase() + key.substring(1), new Object[]{value});
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            list.add(rsp);
        }
        return list;
    }

    public List<Map<String, String>> getList() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Set<Map.Entry<String, Integer>> set = keyMap.entrySet();
        Map.Entry<String, Integer> entry = null;
        int count = getMaxColumnSize();       //属性最大的个数
        for (int i = 0; i < count; i++) {
            Map<String, String> object = new TreeMap<String, String>();
            Iterator<Map.Entry<String, Integer>> it = set.iterator();
            while (it.hasNext()) {
                entry = it.next();
                String key = entry.getKey();
                String value = getValue(key, i);
                object.put(key, value);
            }
            list.add(object);
        }
        return list;
    }

    /**
     * The method is found by the exact runtime classes of the arguments, so a setter must declare
     * a String parameter to match. A null argument makes getClass throw. Every failure is caught
     * and returns null.
     */
    public static Object invokeMethod(Object owner, String methodName, Object[] args) {

        try {

            Class ownerClass = owner.getClass();

            Method method = null;
            Class[] argsClass = new Class[args.length];

            for (int i = 0, j = args.length; i < j; i++) {
                argsClass[i] = args[i].getClass();
            }

            method = ownerClass.getMethod(methodName, argsClass);
            return method.invoke(owner, args);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    private String getValue(String key, int i) {
        // The multi-value check comes first, so a multi-value ADD_TIME still reads its indexed
        // entries. Example: key "img" at row 1 reads "img__1", and it is null when the field has
        // fewer entries than rows. Keys that are not multi-value repeat one value on every row.
        if (ObjectUtils.isNotEmpty(multiValueKeys) && isMultiValueKey(key)) {
            return valueMap.get(key + "__" + i);
        } else if (key.equalsIgnoreCase("ADD_TIME")) {
            // Current time in milliseconds, taken per call, so rows built across a clock tick can
            // differ.
            return String.valueOf(new Date().getTime());
        } else {
            return valueMap.get(key);
        }
    }

    private boolean isMultiValueKey(String key) {
        // Matching is case-insensitive, but getValue looks up the indexed entry with the key's own
        // case.
        for (String defKey : multiValueKeys) {
            if (defKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }
}
