package com.a9.vs.marsoemlibrary.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list whose JSON may be either an array or a single element: a lone element becomes a
 * list of one, and null stays null. Writes the list as an array.
 */
public class ArrayAdapter<T> extends TypeAdapter<List<T>> {
    private final Class<T> adapterClass;
    private final Gson gson = new Gson();

    public ArrayAdapter(Class<T> adapterClass) {
        this.adapterClass = adapterClass;
    }

    @Override
    public List<T> read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        List<T> list = new ArrayList<T>();
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                list.add(gson.<T>fromJson(reader, adapterClass));
            }
            reader.endArray();
        } else {
            list.add(gson.<T>fromJson(reader, adapterClass));
        }
        return list;
    }

    @Override
    public void write(JsonWriter writer, List<T> list) throws IOException {
        if (list == null) {
            writer.nullValue();
            return;
        }
        writer.beginArray();
        for (T element : list) {
            gson.toJson(element, adapterClass, writer);
        }
        writer.endArray();
    }
}
