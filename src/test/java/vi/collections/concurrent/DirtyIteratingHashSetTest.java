/*
 * Checks the set from outside: membership and size through many adds that grow it, and the changed
 * flags of the bulk methods. Its iterator must walk each element once, hold to what it captured
 * and refuse removal. Elements that share one hash must still be told apart.
 */
package vi.collections.concurrent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Test;

public class DirtyIteratingHashSetTest
{
	/** Every instance lands on the same probe path, so lookups must step past each other. */
	record Colliding(int id) {
		/**
		 * equals stays the record's own and compares id, so instances differ while hashing alike.
		 */
		@Override
		public int hashCode() { return 7; }
	}

	@Test
	public void keepsASetAndGrowsWithoutLosingElements()
	{
		// The tiny start makes the 1000 adds grow the table many times, and none may be lost.
		DirtyIteratingHashSet<Integer> set = new DirtyIteratingHashSet<Integer>(2, 0.75f, Integer.class);
		for (int i = 0; i < 1000; i++) assertTrue(set.add(i));
		assertFalse(set.add(5));
		assertEquals(1000, set.size());
		for (int i = 0; i < 1000; i++) assertTrue(set.contains(i));
		assertFalse(set.contains(1000));
		assertTrue(set.remove(5));
		assertFalse(set.remove(5));
		assertEquals(999, set.size());

		DirtyIteratingHashSet<Integer> copy = new DirtyIteratingHashSet<Integer>(Arrays.asList(1, 2, 3), Integer.class);
		assertEquals(3, copy.size());
		assertTrue(copy.containsAll(Arrays.asList(1, 3)));
		assertFalse(copy.containsAll(Arrays.asList(1, 4)));
		assertTrue(copy.addAll(Arrays.asList(3, 4)));
		assertFalse(copy.addAll(Arrays.asList(3, 4)));
		// copy is {1, 2, 3, 4} here: retaining [2, 3, 4, 9] drops 1 and answers true, and the
		// repeat drops nothing and answers false.
		assertTrue(copy.retainAll(Arrays.asList(2, 3, 4, 9)));
		assertFalse(copy.retainAll(Arrays.asList(2, 3, 4)));
		assertTrue(copy.removeAll(Arrays.asList(4, 8)));
		assertEquals(new HashSet<Object>(Arrays.asList(2, 3)), new HashSet<Object>(Arrays.asList(copy.toArray())));
		Integer[] typed = copy.toArray(new Integer[0]);
		Arrays.sort(typed);
		assertArrayEquals(new Integer[] { 2, 3 }, typed);
	}

	@Test
	public void iteratorWalksEveryElementOnceOverTheTableItCaptured()
	{
		DirtyIteratingHashSet<Integer> set = new DirtyIteratingHashSet<Integer>(Integer.class);
		for (int i = 0; i < 500; i++) set.add(i);
		List<Integer> walked = new ArrayList<Integer>();
		// Calling hasNext twice per step checks that it neither advances nor skips an element.
		Iterator<Integer> iterator = set.iterator();
		while (iterator.hasNext() && iterator.hasNext()) walked.add(iterator.next());
		walked.sort(null);
		for (int i = 0; i < 500; i++) assertEquals(i, walked.get(i).intValue());
		assertEquals(500, walked.size());
		assertThrows(NoSuchElementException.class, iterator::next);
		assertFalse(iterator.hasNext());
		assertThrows(UnsupportedOperationException.class, set.iterator()::remove);

		// This iterator is taken at 2 elements. Adding 3 to 99 grows the table, yet it must yield
		// each element once, include 1 and 2, and stop short of all 99.
		DirtyIteratingHashSet<Integer> small = new DirtyIteratingHashSet<Integer>(3, Integer.class);
		small.add(1);
		small.add(2);
		Iterator<Integer> before = small.iterator();
		for (int i = 3; i < 100; i++) small.add(i);
		Set<Integer> old = new HashSet<Integer>();
		while (before.hasNext()) assertTrue(old.add(before.next()));
		assertTrue(old.containsAll(Arrays.asList(1, 2)));
		assertTrue(old.size() < small.size());
	}

	@Test
	public void removedSlotsAreSteppedOverAndReused()
	{
		// Every element hashes to 7, so they crowd one path. With 0 removed, 3 must still be found
		// and refused as a duplicate, and 0 can be added back.
		DirtyIteratingHashSet<Colliding> set = new DirtyIteratingHashSet<Colliding>(Colliding.class);
		for (int i = 0; i < 4; i++) set.add(new Colliding(i));
		assertTrue(set.remove(new Colliding(0)));
		assertTrue(set.contains(new Colliding(3)));
		assertFalse(set.add(new Colliding(3)));
		assertTrue(set.add(new Colliding(0)));
		assertEquals(4, set.size());
		set.clear();
		assertTrue(set.isEmpty());
		assertFalse(set.contains(new Colliding(1)));
		assertTrue(set.add(new Colliding(1)));
		assertEquals(1, set.size());
		assertEquals(new Colliding(1), set.iterator().next());
	}
}
