package vi.collections.concurrent;

/**
 * Handed in by the caller of DirtyReadHashMap, which asks it on each get, put, remove, clear and
 * iterator step whether that access takes the map's lock.
 */
public interface IMapAccessSyncEvaluator
{
	/**
	 * True: reads are optimistic with a read-lock fallback and writes take the write lock. False:
	 * dirty reads and writes with no locking.
	 */
	boolean syncMapAccess();
}
