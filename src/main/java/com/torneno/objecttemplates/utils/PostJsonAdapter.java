package com.torneno.objecttemplates.utils;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A class read from Json that finishes its set-up once Gson has filled its fields.
 */
public interface PostJsonAdapter {

  /**
   * Called once Gson has read the instance.
   *
   * @throws DesignObjectTemplateException if the read values are not valid
   */
  void postProcess() throws DesignObjectTemplateException;

  /**
   * Calls {@link PostJsonAdapter#postProcess()} on every {@link PostJsonAdapter} that Gson reads. A
   * {@link DesignObjectTemplateException} from it fails the read as a {@link JsonParseException}.
   */
  class TemplateRecipeTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (!PostJsonAdapter.class.isAssignableFrom(type.getRawType())) {
        return null;
      }
      final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
      return new TypeAdapter<T>() {
        @Override
        public void write(JsonWriter out, T value) throws IOException {
          delegate.write(out, value);
        }

        @Override
        public T read(JsonReader in) throws IOException {
          T value = delegate.read(in);
          if (value != null) {
            try {
              ((PostJsonAdapter) value).postProcess();
            } catch (DesignObjectTemplateException e) {
              throw new JsonParseException(e.getMessage(), e);
            }
          }
          return value;
        }
      };
    }
  }
}
