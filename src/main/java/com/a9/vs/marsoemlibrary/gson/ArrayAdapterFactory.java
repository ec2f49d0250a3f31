/*
 * Gson factory that gives List and ArrayList types an ArrayAdapter built from the class of their
 * first type argument. Other types get null, and so do raw or nested generic lists, where a cast
 * fails; Gson then moves on to its next factory.
 */
package com.a9.vs.marsoemlibrary.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterFactory<T> implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
	public TypeAdapter create(Gson gson, TypeToken type) {

		ArrayAdapter<?> retAdapter = null;
		try {
			if (type.getRawType() == ArrayList.class || type.getRawType() == List.class) {
				retAdapter = new ArrayAdapter(
						(Class<?>)((ParameterizedType) type.getType()).getActualTypeArguments()[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return retAdapter;
    }
}
