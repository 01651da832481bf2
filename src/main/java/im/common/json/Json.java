package im.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.common.Ensure;

/** Converts objects to and from JSON by their fields. */
public final class Json
{
	private static final Gson _gson = new GsonBuilder().setPrettyPrinting().create();

	/** Throws a {@link com.google.gson.JsonParseException} when the text is not JSON of that shape. */
	public static <T> T decode(String json, Class<T> type)
	{
		return Ensure.notNull(_gson.fromJson(json, type));
	}

	public static String encode(Object value)
	{
		return Ensure.notNull(_gson.toJson(value));
	}

	/** Never constructed. */
	private Json() { }
}
