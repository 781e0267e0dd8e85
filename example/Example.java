/*
 * Calls the map and the set from the outside. The map is built with an evaluator that always
 * answers true, then takes three puts, a get, a remove and a walk over its entry set. The set
 * takes three adds and a walk with an explicit iterator.
 */
import java.util.Iterator;
import java.util.Map;

import vi.collections.concurrent.DirtyIteratingHashSet;
import vi.collections.concurrent.DirtyReadHashMap;

/** A caller of the library: a map that locks its accesses, and a set. */
public class Example
{
	public static void main(String[] args)
	{
		// The lambda is the evaluator, and answering true sends this map's writes through its
		// write lock.
		DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<String, Integer>(String.class, Integer.class, () -> true);
		map.put("one", 1);
		map.put("two", 2);
		map.put("three", 3);
		System.out.println("get(two) = " + map.get("two"));
		System.out.println("remove(one) = " + map.remove("one"));
		for (Map.Entry<String, Integer> entry : map.entrySet())
			System.out.println("map: " + entry.getKey() + " -> " + entry.getValue());

		DirtyIteratingHashSet<String> set = new DirtyIteratingHashSet<String>(String.class);
		set.add("red");
		set.add("green");
		set.add("blue");
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();)
			System.out.println("set: " + iterator.next());
	}
}
