/*
 * Every lookup, insert and removal runs through probe, which walks a double-hashed path over one
 * table. index and insertAt turn its answer into a found slot or a filled one. keys streams a
 * snapshot of _set for both iteration and rehash. Callers pass insertAt only a slot that probe has
 * just answered.
 */
package vi.gnu.trove;

import gnu.trove.impl.hash.THash;
import gnu.trove.impl.hash.TObjectHash;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * The open-addressed table that AtomicReferenceArrayTHashSet and AtomicReferenceArrayTHashMap share.
 * Its slots are held in an AtomicReferenceArray so that other threads read them safely while it is
 * written. Each slot holds a key, FREE or REMOVED, never null. THash keeps the size, free-slot and
 * load-factor bookkeeping and calls rehash(int) to grow or compact.
 */
public abstract class AtomicReferenceArrayTObjectHash extends THash
{
	private static final long serialVersionUID = 1L;
	protected static final Object FREE = TObjectHash.FREE;
	protected static final Object REMOVED = TObjectHash.REMOVED;

	/**
	 * The live table. It has no initialiser: THash's constructor calls setUp, which fills it, before
	 * an initialiser here would run and wipe it.
	 */
	protected AtomicReferenceArray<Object> _set;

	public AtomicReferenceArrayTObjectHash() {
		super();
	}
	public AtomicReferenceArrayTObjectHash(int initialCapacity) {
		super(initialCapacity);
	}
	public AtomicReferenceArrayTObjectHash(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	public int capacity()
	{
		// Reads the live table's length, so it changes as soon as rehash assigns a new _set.
		return _set.length();
	}

	@Override
	protected int setUp(int initialCapacity)
	{
		int capacity = super.setUp(initialCapacity);
		_set = freeTable(capacity);
		return capacity;
	}

	protected static AtomicReferenceArray<Object> freeTable(int capacity)
	{
		// AtomicReferenceArray starts all null, and slots must never be null, so each slot is set
		// to FREE.
		AtomicReferenceArray<Object> set = new AtomicReferenceArray<Object>(capacity);
		for (int i = 0; i < capacity; i++) set.set(i, FREE);
		return set;
	}

	@Override
	public void clear()
	{
		super.clear();
		for (int i = 0; i < _set.length(); i++) _set.set(i, FREE);
	}

	/** Marks the slot REMOVED, so probing goes on past it, before THash counts it and may compact. */
	@Override
	protected void removeAt(int index)
	{
		_set.set(index, REMOVED);
		super.removeAt(index);
	}

	protected int hash(Object notnull)
	{
		return notnull.hashCode();
	}

	protected boolean equals(Object one, Object two)
	{
		return one.equals(two);
	}

	/**
	 * Probes set for key. Answers -1 - its slot where key stands; else the slot where it would go: the
	 * first REMOVED slot on its path, or the FREE slot that ends it. The capacity is prime, so the
	 * step reaches every slot; a table with neither answers a slot of another key, and key is absent.
	 */
	protected int probe(AtomicReferenceArray<Object> set, Object key)
	{
		int length = set.length();
		// Clearing the sign bit keeps index and step non-negative, and % (length - 2) keeps step
		// between 1 and length - 2. Example: length 11 and hash 7 give index 7 and step 8, so the
		// walk goes 7, 10, 2, 5.
		int hash = hash(key) & 0x7fffffff;
		int index = hash % length;
		int step = 1 + hash % (length - 2);
		int firstRemoved = -1;
		for (int i = 0; i < length; i++) {
			Object current = set.get(index);
			// An insert takes the first REMOVED slot or the FREE slot on its path, so the walk can
			// stop at FREE.
			if (current == FREE) break;
			if (current == REMOVED) {
				// The first REMOVED slot is kept for an insert, but the walk goes on because key
				// may stand further along.
				if (firstRemoved < 0) firstRemoved = index;
			} else if (equals(key, current)) {
				return -1 - index;
			}
			index -= step;
			if (index < 0) index += length;
		}
		return firstRemoved < 0 ? index : firstRemoved;
	}

	/** Answers key's slot, or -1 where key is absent. */
	protected int index(Object key)
	{
		int slot = probe(_set, key);
		// Example: key at slot 4 makes probe answer -5, and -1 - (-5) is 4.
		return slot < 0 ? -1 - slot : -1;
	}

	/** Writes key into a slot that probe answered, then lets THash count it and grow. */
	protected void insertAt(int slot, Object key)
	{
		// Read before the write, because THash's free count drops only when a FREE slot is taken,
		// not when a REMOVED one is reused.
		boolean usedFreeSlot = _set.get(slot) == FREE;
		_set.set(slot, key);
		postInsertHook(usedFreeSlot);
	}

	/** Reads each key of the table as it stands now, with its slot. */
	protected <R> Stream<R> keys(BiFunction<Object, Integer, R> read)
	{
		// _set is read once, so the lazy stream walks a single table to its end even if rehash
		// swaps _set meanwhile.
		AtomicReferenceArray<Object> set = _set;
		return IntStream.range(0, set.length()).boxed().<R>mapMulti((slot, next) -> {
			Object key = set.get(slot);
			if (key != FREE && key != REMOVED) next.accept(read.apply(key, slot));
		});
	}
}
