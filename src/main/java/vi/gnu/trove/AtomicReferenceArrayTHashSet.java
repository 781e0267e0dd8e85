/*
 * Each element operation resolves to one probe of the inherited table, which add, remove and
 * contains turn into insertAt, removeAt or a found slot. Iteration, toArray and retainAll read
 * keys over the table captured at the call. The bulk methods loop over the single-element ones.
 */
package vi.gnu.trove;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An open-addressed hash set whose slots other threads may read while it is written. rehash fills a
 * new table and only then assigns _set, so an iterator that captured the old table still walks a
 * whole one.
 */
public class AtomicReferenceArrayTHashSet<E> extends AtomicReferenceArrayTObjectHash implements Set<E>
{
	private static final long serialVersionUID = 1L;

	public AtomicReferenceArrayTHashSet() {
		super();
	}
	public AtomicReferenceArrayTHashSet(int initialCapacity) {
		super(initialCapacity);
	}
	public AtomicReferenceArrayTHashSet(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	protected void rehash(int newCapacity)
	{
		AtomicReferenceArray<Object> newSet = freeTable(newCapacity);
		// keys skips REMOVED slots. newSet starts all FREE and the keys are distinct, so probe
		// always answers a slot to fill, never a negative one.
		keys((element, slot) -> element).forEach(element -> newSet.set(probe(newSet, element), element));
		_set = newSet;
	}

	@Override
	public boolean contains(Object o)
	{
		return index(o) >= 0;
	}

	@Override
	public boolean add(E e)
	{
		int slot = probe(_set, e);
		// A negative answer means e is already present. hash calls hashCode, so a null e throws
		// NullPointerException.
		if (slot < 0) return false;
		insertAt(slot, e);
		return true;
	}

	@Override
	public boolean remove(Object o)
	{
		int slot = index(o);
		if (slot < 0) return false;
		removeAt(slot);
		return true;
	}

	@SuppressWarnings("unchecked")
	private Stream<E> elements()
	{
		return keys((element, slot) -> (E) element);
	}

	@Override
	public Iterator<E> iterator()
	{
		return elements().iterator();
	}

	@Override
	public Object[] toArray()
	{
		return elements().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a)
	{
		// List.toArray fills a if it is long enough, and otherwise returns a new array of a's
		// runtime type.
		return elements().collect(Collectors.toList()).toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		return c.stream().allMatch(this::contains);
	}

	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		boolean changed = false;
		// |= still calls add for every element after the first change, where || would stop adding.
		for (E e : c) changed |= add(e);
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		return removeAll(elements().filter(e -> !c.contains(e)).collect(Collectors.toList()));
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean changed = false;
		for (Object o : c) changed |= remove(o);
		return changed;
	}
}
