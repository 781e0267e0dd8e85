/*
 * Checks the map from outside, in both answers of its evaluator, through growth, removal, putAll,
 * copying and clear. Its views must walk each entry once and refuse writes. In locking mode,
 * concurrent readers must never see a key without its matching value, and a putAll beside another
 * writer must lose nothing. A subclass with identity hashing must keep equal but distinct keys
 * apart.
 */
package vi.collections.concurrent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DirtyReadHashMapTest
{
	@Test
	public void keepsPairsAndGrowsWithoutLosingThemInBothModes()
	{
		// Each check runs twice, with the evaluator answering true and then false.
		for (boolean sync : new boolean[] { true, false }) {
			DirtyReadHashMap<Integer, String> map = new DirtyReadHashMap<Integer, String>(2, 0.75f, Integer.class, String.class, () -> sync);
			assertNull(map.put(1, "a"));
			// Replacing a value answers the old one, and afterwards containsValue must see only
			// the new one.
			assertEquals("a", map.put(1, "b"));
			assertEquals("b", map.get(1));
			assertTrue(map.containsKey(1));
			assertTrue(map.containsValue("b"));
			assertFalse(map.containsValue("a"));
			assertEquals("b", map.remove(1));
			assertNull(map.remove(1));
			assertNull(map.get(1));
			assertTrue(map.isEmpty());

			for (int i = 0; i < 1000; i++) map.put(i, "v" + i);
			assertEquals(1000, map.size());
			for (int i = 0; i < 1000; i++) assertEquals("v" + i, map.get(i));
			for (int i = 0; i < 900; i++) assertEquals("v" + i, map.remove(i));
			assertEquals(100, map.size());
			for (int i = 900; i < 1000; i++) assertEquals("v" + i, map.get(i));
			assertFalse(map.containsKey(5));

			Map<Integer, String> more = new HashMap<Integer, String>();
			for (int i = 0; i < 300; i++) more.put(i, "w" + i);
			// Keys 0 to 299 were all removed above, so each is new: 100 + 300 gives 400, and 7 now
			// maps to w7.
			map.putAll(more);
			assertEquals(400, map.size());
			assertEquals("w7", map.get(7));
			DirtyReadHashMap<Integer, String> copy = new DirtyReadHashMap<Integer, String>(map, Integer.class, String.class, () -> sync);
			assertEquals(400, copy.size());
			assertEquals("v950", copy.get(950));
			map.clear();
			assertTrue(map.isEmpty());
			assertNull(map.get(950));
			map.put(950, "x");
			assertEquals("x", map.get(950));
		}
	}

	@Test
	public void viewsWalkEveryEntryAndRejectWrites()
	{
		DirtyReadHashMap<Integer, String> map = new DirtyReadHashMap<Integer, String>(Integer.class, String.class, () -> true);
		for (int i = 0; i < 50; i++) map.put(i, "v" + i);
		Map<Integer, String> walked = new HashMap<Integer, String>();
		Iterator<Map.Entry<Integer, String>> entries = map.entrySet().iterator();
		// A repeated hasNext must not advance, and walked.put answering null proves that no key
		// comes twice.
		while (entries.hasNext() && entries.hasNext()) {
			Map.Entry<Integer, String> entry = entries.next();
			assertNull(walked.put(entry.getKey(), entry.getValue()));
		}
		assertEquals(50, walked.size());
		for (int i = 0; i < 50; i++) assertEquals("v" + i, walked.get(i));
		assertThrows(NoSuchElementException.class, entries::next);
		assertEquals(walked.keySet(), new HashSet<Integer>(map.keySet()));
		assertEquals(new HashSet<String>(walked.values()), new HashSet<String>(map.values()));
		assertTrue(map.keySet().contains(49));
		assertFalse(map.keySet().contains(50));
		assertTrue(map.keySet().containsAll(List.of(1, 2)));
		assertFalse(map.keySet().containsAll(List.of(1, 50)));
		// Entries are immutable pairs, so setValue throws rather than writing back.
		assertThrows(UnsupportedOperationException.class, () -> map.entrySet().iterator().next().setValue("x"));
		assertThrows(UnsupportedOperationException.class, map.keySet().iterator()::remove);

		// With locking off, the key iterator is taken at one key and 98 more puts follow. It must
		// still finish, include 1 and yield fewer than the 99 keys now present.
		DirtyReadHashMap<Integer, String> small = new DirtyReadHashMap<Integer, String>(3, Integer.class, String.class, () -> false);
		small.put(1, "a");
		Iterator<Integer> before = small.keySet().iterator();
		for (int i = 2; i < 100; i++) small.put(i, "b");
		List<Integer> old = new ArrayList<Integer>();
		before.forEachRemaining(old::add);
		assertTrue(old.contains(1));
		assertTrue(old.size() < small.size());
	}

	@Test
	public void syncModeReadersSeeWholeWrittenPairs() throws InterruptedException
	{
		DirtyReadHashMap<Integer, Integer> map = new DirtyReadHashMap<Integer, Integer>(Integer.class, Integer.class, () -> true);
		AtomicBoolean done = new AtomicBoolean();
		AtomicInteger torn = new AtomicInteger();
		// Each round puts i to -i for 0 to 99 and then removes the even keys, so an odd key stays
		// once put.
		Thread writer = new Thread(() -> {
			for (int round = 0; round < 300; round++) {
				for (int i = 0; i < 100; i++) map.put(i, -i);
				for (int i = 0; i < 100; i += 2) map.remove(i);
			}
			done.set(true);
		});
		Runnable read = () -> {
			while (!done.get()) {
				// Unary minus unboxes the key, so != compares numbers, not Integer objects. A null
				// or wrong value counts as torn.
				for (Map.Entry<Integer, Integer> entry : map.entrySet())
					if (entry.getValue() == null || entry.getValue() != -entry.getKey()) torn.incrementAndGet();
				// 51 is odd, so it is never removed and may only be absent before its first put.
				Integer value = map.get(51);
				if (value != null && value != -51) torn.incrementAndGet();
			}
		};
		List<Thread> threads = new ArrayList<Thread>(List.of(writer, new Thread(read), new Thread(read)));
		for (Thread thread : threads) thread.start();
		// Each join waits at most a minute, so done then proves the writer finished rather than
		// timed out.
		for (Thread thread : threads) thread.join(60000);
		assertTrue(done.get());
		assertEquals(0, torn.get());
	}

	@Test
	public void syncModePutAllGrowthKeepsWritesMadeBesideIt() throws InterruptedException
	{
		Map<Integer, Integer> more = new HashMap<Integer, Integer>();
		// Negative keys for putAll and non-negative ones for the writer never clash, so both sets
		// must survive whole, 40000 in all.
		for (int i = 1; i <= 20000; i++) more.put(-i, i);
		for (int round = 0; round < 20; round++) {
			DirtyReadHashMap<Integer, Integer> map = new DirtyReadHashMap<Integer, Integer>(Integer.class, Integer.class, () -> true);
			Thread writer = new Thread(() -> { for (int i = 0; i < 20000; i++) map.put(i, i); });
			// putAll runs on this thread while the writer puts beside it, and a fresh map each
			// round repeats the race twenty times.
			writer.start();
			map.putAll(more);
			writer.join();
			assertEquals(40000, map.size());
			for (int i = 0; i < 20000; i++) assertEquals(Integer.valueOf(i), map.get(i));
		}
	}

	@Test
	public void identityKeysKeepEqualButDistinctKeysApart()
	{
		DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<String, Integer>(String.class, Integer.class, () -> true) {
			@Override
			protected boolean useIdentityHashCode() { return true; }
		};
		// new String gives two distinct but equal objects. Both stay as separate keys, so 2 + 100
		// gives 102, and the literal, a third object, finds nothing.
		String first = new String("key");
		String second = new String("key");
		map.put(first, 1);
		map.put(second, 2);
		for (int i = 0; i < 100; i++) map.put("k" + i, i);
		assertEquals(102, map.size());
		assertEquals(Integer.valueOf(1), map.get(first));
		assertEquals(Integer.valueOf(2), map.get(second));
		assertNull(map.get("key"));
	}
}
