/*
 * Provides a Map whose inner Trove-based hash map keeps keys and values in parallel
 * AtomicReferenceArrays and is held in an AtomicReference. When the evaluator reports sync mode,
 * put, remove, clear and the sizing step of putAll hold the StampedLock's write lock, while get
 * and the iterator's slot reads validate an optimistic stamp and retry under the read lock.
 * Otherwise every call goes to the inner map with no locking. Growth never happens in place: the
 * inner map copies itself into a bigger one and publishes that, so anyone already holding the old
 * map or its arrays keeps reading the old data. The key, value and entry views all iterate through
 * one slot-walking iterator.
 */
package vi.collections.concurrent;

import gnu.trove.impl.hash.TObjectHash;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.StampedLock;

import vi.gnu.trove.AtomicReferenceArrayTHashMap;

/**
 * Note that get (read) first tries an optimistic read and only takes a read lock when that read was invalidated.
 * However, do note that DirtyReadHashMap does rehash by copying existing values to 
 * a new set and setting the resulting map into the internalmap field. 
 * 
 *     So if a rehash does happen, other processes depending .get would still use the old collection and expect to see old values.
 *     
 *     So, while individual gets would be valid, an iteration of a map after a put/remove (on a set about to be rehashed) might get values that were removed.
 *     
 *     This class can be switched from a self-synchronizing map to a dirty-read map
 *     through the _mapAccessSyncEvaluator setting
 */
public class DirtyReadHashMap<T_Key,T_Value> implements Map<T_Key, T_Value>
{
	/**
	 * Walks the captured key and value arrays from the last slot down to slot 0, building a fresh
	 * DirtyEntry for each occupied slot. _movedToNext lets hasNext look ahead once without next()
	 * skipping an entry.
	 */
	protected abstract class DirtyReadMapIterator implements Iterator<Map.Entry<T_Key, T_Value>>
	{
		public AtomicReferenceArray<Object> _keys;
		protected int _index;
		private AtomicReferenceArray<T_Value> _values;
		private DirtyEntry _next=null;
		boolean _movedToNext=false;
		
		protected DirtyReadMapIterator(AtomicReferenceArray<Object> set, AtomicReferenceArray<T_Value> values) {
			_keys=set;
			_index=_keys.length();
			_values=values;
		}
		
		@Override
		public Map.Entry<T_Key, T_Value> next()
		{
			try
			{
				if (!_movedToNext)
					nextIndex();
				if (_next==null)
					throw new NoSuchElementException();
				return _next;				
			} finally {
				_movedToNext=false;
			}
		}
		
		@Override
		public boolean hasNext()
		{
			if (!_movedToNext) { nextIndex(); }
			if (_next!=null) return true; 
			return false;
		}
		
		@Override
		public void remove() 
		{
			throw new UnsupportedOperationException("Remove is not supported");
		}
		
		protected final void nextIndex()
		{
			int i=_index;
			while (i-->0) {
				Object asObject=null;
				T_Value asValue=null;
				// The mode is checked for each slot, so it can switch partway through a single
				// walk.
				if (_mapAccessSyncEvaluator.syncMapAccess())
				{
					// Key and value are read as a pair. If a write lock was taken since the stamp,
					// both are read again under the read lock, so a write made during the read
					// cannot leave a key paired with a value from another state.
					long optimisticReadStamp=_stampedLock.tryOptimisticRead();
					asObject=_keys.get(i);
					asValue=_values.get(i);
					if (!_stampedLock.validate(optimisticReadStamp))
					{
						optimisticReadStamp=_stampedLock.readLock();
						asObject=_keys.get(i);
						asValue=_values.get(i);
						_stampedLock.unlockRead(optimisticReadStamp);
					}
				} else {
					asObject=_keys.get(i);
					asValue=_values.get(i);
				}
				// Only occupied slots are used. Key and value are cast with the outer class
				// objects, so a value of the wrong type fails here with ClassCastException.
				if (asObject !=TObjectHash.FREE && asObject !=TObjectHash.REMOVED) {
					_next=new DirtyEntry(_keyClass.cast(asObject),_valueClass.cast(asValue));
					_index=i;
					_movedToNext=true;
					return;				
				}
			}
			// Once the walk is exhausted, _index is -1, so further scans end at once and keep
			// returning no entry.
			_next=null;
			_index=-1;
			_movedToNext=true;
			return;
		}
		
		/**
		 * Casts whatever the slot holds, with no check for the FREE or REMOVED markers.
		 */
		protected DirtyEntry objectAtIndex(int index) 
		{
			return new DirtyEntry(_keyClass.cast(_keys.get(index)),_valueClass.cast(_values.get(index)));			
		}
	}
	
	/**
	 * Inner map whose rehash publishes a replacement instead of resizing itself, and whose hashing
	 * can switch to identity semantics.
	 */
	protected class InternalRehashingMap extends AtomicReferenceArrayTHashMap<T_Key, T_Value>
	{
		private static final long serialVersionUID = 1L;
		public InternalRehashingMap() 
		{
			super();
		}
		public InternalRehashingMap(int initialCapacity)
		{
			super(initialCapacity);
		}
		public InternalRehashingMap(int initialCapacity,
				float loadFactor)
		{
			super(initialCapacity,loadFactor);
		}
		public InternalRehashingMap(Map<? extends T_Key, ? extends T_Value> map)
		{
			super(map);
		}
		@Override
		protected void rehash(int newCapacity)
		{
			// The copy is filled completely before _internalMap points at it, so readers of
			// _internalMap see either the whole old map or the whole new one. The old map is left
			// untouched, and callers or iterators still holding it keep its contents.
			InternalRehashingMap newMap=new InternalRehashingMap(newCapacity);
			newMap.putAll(this);
			_internalMap.set(newMap);
		}
		AtomicReferenceArray<T_Value> getInternalValues() { return _values; }
		AtomicReferenceArray<Object> getInternalSet() { return _set; }
		/**
		 * When useIdentityHashCode returns true, keys hash by System.identityHashCode and match
		 * only by reference, as in IdentityHashMap. Both hash and equals must switch together, or
		 * lookups would miss.
		 */
		@Override
		protected int hash(Object notnull) {
			if (useIdentityHashCode()) {
				return System.identityHashCode(notnull);
			}
			return super.hash(notnull);
		}

		@Override
		protected boolean equals(Object one, Object two) {
			if (useIdentityHashCode()) {
				if (one == two) return true;
				return false;
			}
			return super.equals(one, two);
		}
	}
	/**
	 * An AtomicReference, so a map published by a rehash on one thread is seen by later calls on
	 * other threads. Each operation re-reads it rather than caching it.
	 */
	private AtomicReference<InternalRehashingMap> _internalMap=new AtomicReference<InternalRehashingMap>();
	private final Class<T_Value> _valueClass;
	private final Class<T_Key> _keyClass;
	private final StampedLock _stampedLock = new StampedLock();
	/**
	 * Queried on every call, so the locking mode can change at run time between calls.
	 */
	private final IMapAccessSyncEvaluator _mapAccessSyncEvaluator;

	
	public DirtyReadHashMap(Class<T_Key> keyClass, Class<T_Value> valueClass,IMapAccessSyncEvaluator mapAccessSyncEvaluator)
	{
		_mapAccessSyncEvaluator = mapAccessSyncEvaluator;
		_internalMap.set(new InternalRehashingMap());
		_keyClass = keyClass;
		_valueClass = valueClass;
	}
	    
    public DirtyReadHashMap(int initialCapacity,Class<T_Key> keyClass, Class<T_Value> valueClass, IMapAccessSyncEvaluator mapAccessSyncEvaluator)
    {
    	_mapAccessSyncEvaluator = mapAccessSyncEvaluator;
		_internalMap.set(new InternalRehashingMap(initialCapacity));
		_keyClass = keyClass;
		_valueClass = valueClass;
	}
    
    
    public DirtyReadHashMap(int initialCapacity, float loadFactor,Class<T_Key> keyClass, Class<T_Value> valueClass, IMapAccessSyncEvaluator mapAccessSyncEvaluator)
    {
    	_mapAccessSyncEvaluator = mapAccessSyncEvaluator;
		_internalMap.set(new InternalRehashingMap(initialCapacity,loadFactor));
		_keyClass = keyClass;
		_valueClass = valueClass;
	}
    
    public DirtyReadHashMap(Map<? extends T_Key,? extends T_Value> map,Class<T_Key> keyClass, Class<T_Value> valueClass, IMapAccessSyncEvaluator mapAccessSyncEvaluator)
    {
    	_mapAccessSyncEvaluator = mapAccessSyncEvaluator;
    	_internalMap.set(new InternalRehashingMap(map));
		_keyClass = keyClass;
		_valueClass = valueClass;
	}
    
    /**
     * Hook for subclasses. It is consulted on every hash and compare, so its answer must not
     * change once keys are stored, or existing keys could no longer be found.
     */
    protected boolean useIdentityHashCode() { return false; }

	@Override
	public int size()
	{
		// size, isEmpty, containsKey and containsValue read the current inner map with no lock in
		// either mode.
		return _internalMap.get().size();
	}

	@Override
	public boolean isEmpty()
	{
		return _internalMap.get().isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return _internalMap.get().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		return _internalMap.get().containsValue(value);
	}

	@Override
	public T_Value get(Object key)
	{
		if (_mapAccessSyncEvaluator.syncMapAccess())
		{
			// The optimistic stamp takes no lock. validate fails if a write lock was taken since
			// then, for example by a put whose rehash swapped the map mid-lookup, and the lookup
			// is then redone under the read lock.
			long optimisticReadStamp=_stampedLock.tryOptimisticRead();
			T_Value value=_internalMap.get().get(key);
			if (!_stampedLock.validate(optimisticReadStamp))
			{
				optimisticReadStamp=_stampedLock.readLock();
				try
				{
					value=_internalMap.get().get(key);
				} finally 
				{
					_stampedLock.unlockRead(optimisticReadStamp);
				}
			}
			return value;			
		} else {
			return _internalMap.get().get(key);			
		}
	}

    @Override
    public T_Value put(T_Key key, T_Value value) 
    {
    	if (_mapAccessSyncEvaluator.syncMapAccess())
    	{
    		// The write lock is held across put and any rehash it triggers, so optimistic reads
    		// that overlap either one fail validation and retry.
    		long writeLock=_stampedLock.writeLock();
    		try
    		{
    			return _internalMap.get().put(key, value);    			
    		} finally
    		{
    			_stampedLock.unlockWrite(writeLock);
    		}
    	} else {
			return _internalMap.get().put(key, value);
    	}
    }
	
    @Override
    public T_Value remove(Object key) 
    {
    	if (_mapAccessSyncEvaluator.syncMapAccess())
    	{
    		long writeLock=_stampedLock.writeLock();
    		try
    		{
    			return _internalMap.get().remove(key);    			
    		} finally
    		{
    			_stampedLock.unlockWrite(writeLock);
    		}
    	} else {
			return _internalMap.get().remove(key);
    	}
    }
	
	@Override
	public void putAll(Map<? extends T_Key, ? extends T_Value> map)
	{
		// May rehash and publish a new map before the loop; in sync mode under the write lock, so no
		// put or remove lands in the map being copied. put() re-reads _internalMap for each entry,
		// so entries go into the map that is current at that moment.
		if (_mapAccessSyncEvaluator.syncMapAccess())
		{
			long writeLock=_stampedLock.writeLock();
			try
			{
				_internalMap.get().ensureCapacity(map.size());
			} finally
			{
				_stampedLock.unlockWrite(writeLock);
			}
		} else {
			_internalMap.get().ensureCapacity(map.size());
		}
		// Each put takes and releases the lock on its own, so other threads can interleave with
		// the copy and may see the map partly filled.
		for (Entry<? extends T_Key, ? extends T_Value> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clear()
	{
    	if (_mapAccessSyncEvaluator.syncMapAccess())
    	{
    		long writeLock=_stampedLock.writeLock();
    		try
    		{
    			_internalMap.get().clear();
    		} finally
    		{
    			_stampedLock.unlockWrite(writeLock);
    		}
    	} else {
    			_internalMap.get().clear();
    	}
	}

	@Override
	public Set<T_Key> keySet() {
		// Each call returns a new view. Views hold no data and read whichever map is current when
		// they are iterated.
		return new DirtyReadHashMapKeySet();
	}

	@Override
	public Collection<T_Value> values() {
		return new DirtyReadHashMapValueSet();
	}

	@Override
	public Set<Entry<T_Key, T_Value>> entrySet() {
		return new DirtyReadHashMapEntrySet();
	}

	/**
	 * Snapshot of one slot's key and value at the moment it was read; later puts do not change it,
	 * and setValue throws. equals and hashCode follow the Map.Entry contract, so it compares equal
	 * to entries from other map types.
	 */
	protected class DirtyEntry implements Map.Entry<T_Key, T_Value>
	{
		private T_Value _value;
		private T_Key _key;
		public DirtyEntry(T_Key key, T_Value value){
			_key = key;
			_value = value;
		}
		
		@Override
		public T_Key getKey()
		{
			return _key;
		}

		@Override
		public T_Value getValue()
		{
			return _value;
		}

		@Override
		public T_Value setValue(T_Value value)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Map.Entry && Objects.equals(_key, ((Map.Entry<?, ?>) o).getKey()) && Objects.equals(_value, ((Map.Entry<?, ?>) o).getValue());
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(_key) ^ Objects.hashCode(_value);
		}
	}
	
	protected final class EntrySetIterator extends DirtyReadHashMap<T_Key,T_Value>.DirtyReadMapIterator {
		public EntrySetIterator(InternalRehashingMap internalMap) {
			// Takes the arrays of the map that is current now. A later rehash publishes a new map,
			// but this iterator keeps walking the old arrays.
			super(internalMap.getInternalSet(),internalMap.getInternalValues());
		}
	}

	protected abstract class WrappedEntrySetIterator<T_Element> implements Iterator<T_Element> {
		protected Iterator<Entry<T_Key, T_Value>> _wrappedIterator;
		public WrappedEntrySetIterator(Iterator<Entry<T_Key, T_Value>> wrapped) {
			_wrappedIterator=wrapped;
		}
		@Override
		public boolean hasNext() { return _wrappedIterator.hasNext(); }
		@Override
		public void remove() { _wrappedIterator.remove(); }
	}
	protected final class KeySetIterator extends DirtyReadHashMap<T_Key,T_Value>.WrappedEntrySetIterator<T_Key> {
		public KeySetIterator(Iterator<Entry<T_Key, T_Value>> wrapped) {
			super(wrapped);
		}
		@Override
		public T_Key next() {
			return _wrappedIterator.next().getKey();
		}
	}

	protected final class ValueSetIterator extends DirtyReadHashMap<T_Key,T_Value>.WrappedEntrySetIterator<T_Value> {
		public ValueSetIterator(Iterator<Entry<T_Key, T_Value>> wrapped) {
			super(wrapped);
		}
		@Override
		public T_Value next() {
			return _wrappedIterator.next().getValue();
		}
	}
	
	protected abstract class AbstractDirtyReadHashMapEntrySet<T> extends AbstractSet<T> {
		@Override
		public int size() { return DirtyReadHashMap.this.size(); }
	}
	protected class DirtyReadHashMapEntrySet extends AbstractDirtyReadHashMapEntrySet<Entry<T_Key, T_Value>> {
		@Override
		public Iterator<Entry<T_Key, T_Value>> iterator() {
			return new EntrySetIterator(_internalMap.get());
		}
	}
	protected class DirtyReadHashMapKeySet extends AbstractDirtyReadHashMapEntrySet<T_Key> {
		@Override
		public Iterator<T_Key> iterator() {
			return new KeySetIterator(entrySet().iterator());
		}
		@Override
		public boolean contains(Object o) {
			return containsKey(o);
		}
		@Override
		public boolean containsAll(Collection<?> c) {
			for (Object key : c) { if (containsKey(key)==false) return false; }
			return true;
		}
	}
	/**
	 * contains and the other lookups come from AbstractCollection, so finding a value scans every
	 * slot.
	 */
	protected class DirtyReadHashMapValueSet extends AbstractDirtyReadHashMapEntrySet<T_Value> {
		@Override
		public Iterator<T_Value> iterator() {
			return new ValueSetIterator(entrySet().iterator());
		}
	}
}
