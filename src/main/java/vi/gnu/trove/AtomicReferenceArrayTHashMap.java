/*
 * Keeps each value in _values at the index of its key in _set, so one probe finds both. put stores
 * the value and then inserts the key. removeAt and clear null the values beside the slot markers.
 * The three views stream the table's keys and read each value from the matching slot.
 */
package vi.gnu.trove;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiFunction;

/**
 * An open-addressed hash map whose slots other threads may read while it is written: keys in _set,
 * values in the parallel _values. It does no rehash of its own; a subclass writes rehash(int).
 */
public abstract class AtomicReferenceArrayTHashMap<K, V> extends AtomicReferenceArrayTObjectHash implements Map<K, V>
{
	private static final long serialVersionUID = 1L;

	/** Null in FREE and REMOVED slots. Like _set, it has no initialiser: setUp fills it. */
	protected AtomicReferenceArray<V> _values;

	public AtomicReferenceArrayTHashMap() {
		super();
	}
	public AtomicReferenceArrayTHashMap(int initialCapacity) {
		super(initialCapacity);
	}
	public AtomicReferenceArrayTHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
	public AtomicReferenceArrayTHashMap(Map<? extends K, ? extends V> map) {
		this(map.size());
		putAll(map);
	}

	@Override
	protected int setUp(int initialCapacity)
	{
		int capacity = super.setUp(initialCapacity);
		// Built at the same length as _set, so one slot index serves both key and value.
		_values = new AtomicReferenceArray<V>(capacity);
		return capacity;
	}

	@Override
	public void clear()
	{
		super.clear();
		for (int i = 0; i < _values.length(); i++) _values.set(i, null);
	}

	@Override
	protected void removeAt(int index)
	{
		// Nulling the value first keeps REMOVED slots value-free before THash counts the removal
		// and may compact the table.
		_values.set(index, null);
		super.removeAt(index);
	}

	@Override
	public boolean containsKey(Object key)
	{
		return index(key) >= 0;
	}

	@Override
	public boolean containsValue(Object value)
	{
		// values().contains is AbstractCollection's linear walk, so this reads every slot of the
		// table.
		return values().contains(value);
	}

	@Override
	public V get(Object key)
	{
		int slot = index(key);
		return slot < 0 ? null : _values.get(slot);
	}

	@Override
	public V put(K key, V value)
	{
		int slot = probe(_set, key);
		// Example: a key at slot 4 makes probe answer -5, and -1 - (-5) is 4. getAndSet swaps the
		// value there and answers the old one, leaving the key and THash's counts alone.
		if (slot < 0) return _values.getAndSet(-1 - slot, value);
		// The value goes in before the key, so a reader that finds the key finds its value, and both
		// stand before postInsertHook, which may rehash by copying this map.
		_values.set(slot, value);
		insertAt(slot, key);
		return null;
	}

	@Override
	public V remove(Object key)
	{
		int slot = index(key);
		if (slot < 0) return null;
		V value = _values.get(slot);
		removeAt(slot);
		return value;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map)
	{
		// Grows the table once for map.size() more entries before any put, rather than step by
		// step during them.
		ensureCapacity(map.size());
		map.forEach(this::put);
	}

	/** A view that walks the slots as they stand when its iterator is taken. */
	private <R> Set<R> view(BiFunction<Object, V, R> read)
	{
		// Writes through a view throw UnsupportedOperationException, from AbstractSet's add or
		// from the stream iterator's remove. contains falls back to walking the iterator.
		return new AbstractSet<R>()
		{
			@Override
			public int size() { return AtomicReferenceArrayTHashMap.this.size(); }
			@Override
			public Iterator<R> iterator() { return keys((key, slot) -> read.apply(key, _values.get(slot))).iterator(); }
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Entry<K, V>> entrySet()
	{
		// Each entry is an immutable copy of the pair as read, so setValue throws and never
		// reaches the map.
		return view((key, value) -> new SimpleImmutableEntry<K, V>((K) key, value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<K> keySet()
	{
		return view((key, value) -> (K) key);
	}

	@Override
	public Collection<V> values()
	{
		return view((key, value) -> value);
	}
}
