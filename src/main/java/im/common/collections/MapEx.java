package im.common.collections;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Utility methods that work on {@link Map}s. */
public final class MapEx
{
	/** An unchecked view of the map with other key and value types. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> cast(Map<?, ?> map)
	{
		return (Map<K, V>) map;
	}

	/** The entries in key order. */
	public static <V> Set<Map.Entry<String, V>> sortedByKey(Map<String, V> map)
	{
		return new TreeMap<>(map).entrySet();
	}

	/** Never constructed. */
	private MapEx() { }
}
