/*
 * Parses JSON into an instance of a given class with Gson, returning null for null input or
 * malformed JSON.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonUtils {

    /**
     * Describes clz parameterized by itself, e.g. Foo gives Foo<Foo>; Gson takes the raw type to
     * choose the class it builds.
     */
    public static class ParameterizedTypeImpl<T> implements ParameterizedType {

        private Class<T> rawClass;

        public ParameterizedTypeImpl(Class<T> clz) {
            rawClass = clz;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{rawClass};
        }

        @Override
        public Type getRawType() {
            return rawClass;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

    }

    public static <T> T fromJson(String json, Class<T> clz) {
        if (json == null)
            return null;

        T object;
        try {
            Gson gson = new Gson();
            object = gson.fromJson(json, new ParameterizedTypeImpl<T>(clz));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }

}
