/*
 * Wraps a hash set whose table is an AtomicReferenceArray so that set operations and iteration can
 * run alongside each other. Set operations pass straight to the inner set, while iteration reads
 * the inner table directly, slot by slot, with no lock. The inner set's rehash and iterator()
 * share one monitor, so an iterator is handed a table reference only while no rehash of this set
 * is running. Changes made after that may or may not show up in a walk already under way.
 */
package vi.collections.concurrent;

import gnu.trove.impl.hash.TObjectHash;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import vi.gnu.trove.AtomicReferenceArrayTHashSet;

/**
 * This class is just a wrapper for an Internal set. Unlike DirtyReadHashMap, it does not contain a current set and a set to be swapped in. 
 * It merely uses AtomicReferenceArrayTHashSet, and synchronizes iterator creation with rehashing so an iterator always walks a complete table.
 */
public class DirtyIteratingHashSet<T_Element> implements Set<T_Element>
{
	/**
	 * Used only as a monitor; its set contents are never touched. It must be the one object shared
	 * by the outer set and its inner set, because both rehash and iterator() lock on it.
	 */
	private Object _rehashSync=new HashSet<Object>();

	private final InternalTableAccessProvidingTHashSet<T_Element> _internalSet;
    private final Class<T_Element> _elementClass;

    /**
     * A non-static inner class, so its rehash can lock the outer _rehashSync, and getInternalSet
     * can expose the protected table to the outer iterator.
     */
    protected class InternalTableAccessProvidingTHashSet<E> extends AtomicReferenceArrayTHashSet<E>
    {
		private static final long serialVersionUID = 1L;
		public InternalTableAccessProvidingTHashSet() {
			super();
		}
		public InternalTableAccessProvidingTHashSet(int initialCapacity,float loadFactor) {
			super(initialCapacity, loadFactor);
		}
		public InternalTableAccessProvidingTHashSet(int initialCapacity) {
			super(initialCapacity);
		}
	
		@Override
		protected void rehash(int newCapacity)
		{
			synchronized(_rehashSync)
			{
				super.rehash(newCapacity);
			}
		}
		AtomicReferenceArray<Object> getInternalSet() { return _set; }
    }
    
    /**
     * Walks the captured table from its last slot down to slot 0, reading each slot once with
     * AtomicReferenceArray.get and no lock.
     */
    protected class ConcurrentHashIterator implements Iterator<T_Element>
    {
		public AtomicReferenceArray<Object>_set;
		protected int _index;
		private T_Element _objectAtIndex;
		/**
		 * True when nextIndex has already advanced to the element the next call to next() should
		 * return, so hasNext can be called any number of times without skipping elements.
		 */
		private boolean _movedNext=false;
		protected ConcurrentHashIterator(AtomicReferenceArray<Object> set) {
			_set = set;
			// Starting at the length makes the first nextIndex look at slot length-1.
			_index = _set.length();
		}
		@Override
		public T_Element next()
		{
			if (!_movedNext)
				nextIndex();
			try {
				if (_objectAtIndex==null)
					throw new NoSuchElementException();
				return _objectAtIndex;
			} finally {
				// Clearing the flag in finally means even a next() that throws forces the
				// following call to scan again. Past the end the result stays null, since _index
				// is -1.
				_movedNext=false;
			}
		}
		
		@Override
		public boolean hasNext()
		{
			if (!_movedNext)
				nextIndex();
			if (_objectAtIndex!=null) return true; 
			return false;
		}
		@Override
		public void remove() 
		{
			throw new UnsupportedOperationException("Remove is not supported");
		}
		/**
		 * Example: a table of 4 slots with elements in slots 3 and 1. The first scan stops at 3.
		 * The next checks slot 2 (FREE) and stops at 1. The third checks slot 0 and then sets
		 * _index to -1, after which the loop condition fails at once and every call reports no
		 * element.
		 */
		protected final void nextIndex()
		{
			_movedNext=true;
			int i=_index;
			while (i-->0) {
				Object element=_set.get(i);
				// FREE and REMOVED are the marker objects Trove stores in empty and deleted slots;
				// any other slot content is a live element, and it is cast with the outer class
				// object.
				if (element !=TObjectHash.FREE && element !=TObjectHash.REMOVED) {
					_objectAtIndex=_elementClass.cast(element);
					_index=i;
					return;				
				}
			}
			_objectAtIndex=null;
			_index=-1;
			return;
		}
    }
    
    public DirtyIteratingHashSet(Class<T_Element> elementClass) {
    	_elementClass= elementClass;
    	_internalSet=new InternalTableAccessProvidingTHashSet<T_Element>();
    }
	public DirtyIteratingHashSet(int initialCapacity, Class<T_Element> elementClass) {
		_elementClass= elementClass;
		_internalSet=new InternalTableAccessProvidingTHashSet<T_Element>(initialCapacity);
	}
	public DirtyIteratingHashSet(int initialCapacity, float loadFactor, Class<T_Element> elementClass) {
		_elementClass= elementClass;
		_internalSet=new InternalTableAccessProvidingTHashSet<T_Element>(initialCapacity, loadFactor);
	}
	public DirtyIteratingHashSet(Collection<? extends T_Element> collection, Class<T_Element> elementClass) {
		// Sizes the inner set from the collection's size before adding its elements.
		this(collection.size(), elementClass);
		addAll(collection);
	}
	@Override
	public int size()
	{
		return _internalSet.size();
	}
	@Override
	public boolean isEmpty()
	{
		return _internalSet.isEmpty();
	}
	@Override
	public boolean contains(Object o)
	{
		return _internalSet.contains(o);
	}
	@Override
	public Iterator<T_Element> iterator() 
	{
		synchronized(_rehashSync)
		{
			return new ConcurrentHashIterator(_internalSet.getInternalSet());			
		}
	}
	@Override
	public Object[] toArray()
	{
		return _internalSet.toArray();
	}
	@Override
	public <T> T[] toArray(T[] a)
	{
		return _internalSet.toArray(a);
	}
	@Override
	public boolean add(T_Element e)
	{
		return _internalSet.add(e);
	}
	@Override
	public boolean remove(Object o)
	{
		return _internalSet.remove(o);
	}
	@Override
	public boolean containsAll(Collection<?> c)
	{
		return _internalSet.containsAll(c);
	}
	@Override
	public boolean addAll(Collection<? extends T_Element> c)
	{
		return _internalSet.addAll(c);
	}
	@Override
	public boolean retainAll(Collection<?> c)
	{
		return _internalSet.retainAll(c);
	}
	@Override
	public boolean removeAll(Collection<?> c)
	{
		return _internalSet.removeAll(c);
	}
	@Override
	public void clear()
	{
		_internalSet.clear();
	}
}
