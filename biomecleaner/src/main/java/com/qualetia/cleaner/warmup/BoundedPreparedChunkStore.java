/*
 * Keeps at most one PreparedChunkResult per chunk, keyed by packed coordinates and spread over 32
 * lock-striped hash maps, with an atomic size counter and a deque of keys in insertion order. put
 * adds only absent keys, then evicts the oldest entries until the size fits the capacity and
 * records an EvictionInfo for each one. consume removes an entry together with its bookkeeping,
 * and evictionInfo hands out an eviction record once. Capacity grows with the player count.
 */
package com.qualetia.cleaner.warmup;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class BoundedPreparedChunkStore implements PreparedChunkStore {
	private static final int PER_PLAYER_CAPACITY = 700;
	/**
	 * Capacity is the larger of this minimum and players times 700: with the default of 5000, 8
	 * players give 5600 and 3 players still give 5000.
	 */
	private static final int MIN_CAPACITY =
		Integer.getInteger("qualetia.preparedStore.minCapacity", 5000);
	private static final int STRIPE_COUNT = 32;
	private static final int STRIPE_MASK = STRIPE_COUNT - 1;

	public record EvictionInfo(long completedAtNs, long evictedAtNs, int sizeAtEviction, int maxSize) {
		public long ageAtEvictionNs() {
			// Clamped so that a completion time later than the eviction time reports zero age
			// instead of a negative one.
			return Math.max(0L, evictedAtNs - completedAtNs);
		}
	}

	private final Stripe[] stripes = createStripes();
	private final ConcurrentLinkedDeque<Long> insertionOrder = new ConcurrentLinkedDeque<>();
	private final ConcurrentHashMap<Long, EvictionInfo> overflowEvictions = new ConcurrentHashMap<>();
	private final AtomicInteger size = new AtomicInteger();
	private final AtomicInteger highWaterMark = new AtomicInteger();
	private final AtomicLong overflowEvictionCount = new AtomicLong();
	private volatile int playerCount = 1;

	public void setPlayerCount(int count) {
		this.playerCount = Math.max(1, count);
	}

	private int maxSize() {
		return Math.max(MIN_CAPACITY, playerCount * PER_PLAYER_CAPACITY);
	}

	@Override
	public void put(PreparedChunkResult result) {
		long key = packCoords(result.chunkX(), result.chunkZ());
		// A duplicate key keeps the existing result and leaves the order, size and high-water mark
		// untouched.
		if (!putIfAbsent(key, result)) {

			return;
		}

		insertionOrder.addLast(key);
		int currentSize = size.incrementAndGet();
		updateHighWater(currentSize);

		// Capacity is read once before the loop; each pass drops the oldest key and, if that key
		// is still stored, records its age, the size after removal and this capacity.
		int max = maxSize();
		while (size.get() > max) {
			Long oldest = insertionOrder.pollFirst();
			if (oldest != null) {
				PreparedChunkResult removed = remove(oldest);
				if (removed != null) {
					int afterRemove = size.decrementAndGet();
					long evictedAtNs = System.nanoTime();
					overflowEvictions.put(oldest,
						new EvictionInfo(removed.completedAtNs(), evictedAtNs, afterRemove, max));
					overflowEvictionCount.incrementAndGet();
				}
			}
		}
	}

	@Override
	public Optional<PreparedChunkResult> consume(int chunkX, int chunkZ) {
		long key = packCoords(chunkX, chunkZ);
		PreparedChunkResult result = remove(key);
		if (result != null) {
			size.decrementAndGet();
			// Removing the key from the deque is a linear scan; dropping the eviction record stops
			// a later evictionInfo call from reporting an older eviction of this key.
			insertionOrder.removeFirstOccurrence(key);
			overflowEvictions.remove(key);
		}
		return Optional.ofNullable(result);
	}

	@Override
	public boolean contains(int chunkX, int chunkZ) {
		return containsKey(packCoords(chunkX, chunkZ));
	}

	@Override
	public int size() {
		return size.get();
	}

	@Override
	public void clear() {
		// Each stripe is cleared under its own lock in turn, and the counters, order deque and
		// eviction records are reset afterwards.
		for (Stripe stripe : stripes) {
			synchronized (stripe) {
				stripe.storage.clear();
			}
		}
		size.set(0);
		insertionOrder.clear();
		overflowEvictions.clear();
		highWaterMark.set(0);
		overflowEvictionCount.set(0L);
	}

	public int highWaterMark() {
		return highWaterMark.get();
	}

	public long overflowEvictionCount() {
		return overflowEvictionCount.get();
	}

	public int capacity() {
		return maxSize();
	}

	public Optional<EvictionInfo> evictionInfo(int chunkX, int chunkZ) {
		// The record is removed rather than read, so each eviction record is returned at most
		// once.
		return Optional.ofNullable(overflowEvictions.remove(packCoords(chunkX, chunkZ)));
	}

	private void updateHighWater(int size) {
		// The compare-and-set loop retries until the mark is at least size, so concurrent puts can
		// only raise it.
		while (true) {
			int current = highWaterMark.get();
			if (size <= current) {
				return;
			}
			if (highWaterMark.compareAndSet(current, size)) {
				return;
			}
		}
	}

	private static long packCoords(int x, int z) {
		// Masking z stops sign extension: x=1 and z=-1 pack to 0x00000001FFFFFFFF, whereas without
		// the mask the result would be -1 and x would be lost.
		return (((long) x) << 32) | (z & 0xFFFFFFFFL);
	}

	private boolean putIfAbsent(long key, PreparedChunkResult result) {
		Stripe stripe = stripe(key);
		synchronized (stripe) {
			if (stripe.storage.containsKey(key)) {
				return false;
			}
			stripe.storage.put(key, result);
			return true;
		}
	}

	private PreparedChunkResult remove(long key) {
		Stripe stripe = stripe(key);
		synchronized (stripe) {
			return stripe.storage.remove(key);
		}
	}

	private boolean containsKey(long key) {
		Stripe stripe = stripe(key);
		synchronized (stripe) {
			return stripe.storage.containsKey(key);
		}
	}

	private Stripe stripe(long key) {
		// The low 5 bits of the mixed hash pick one of 32 stripes, which relies on STRIPE_COUNT
		// being a power of two.
		return stripes[mixHash(key) & STRIPE_MASK];
	}

	private static Stripe[] createStripes() {
		Stripe[] stripes = new Stripe[STRIPE_COUNT];
		for (int i = 0; i < stripes.length; i++) {
			stripes[i] = new Stripe();
		}
		return stripes;
	}

	private static int mixHash(long key) {
		// Mixes the 64-bit key and folds it to 32 bits, so that neighbouring coordinates spread
		// across stripes instead of sharing low bits.
		key = (key ^ (key >>> 30)) * 0xbf58476d1ce4e5b9L;
		key = (key ^ (key >>> 27)) * 0x94d049bb133111ebL;
		key ^= key >>> 31;
		return (int) (key ^ (key >>> 32));
	}

	private static final class Stripe {
		/**
		 * The fastutil map has no locking of its own, so every access goes through the stripe's
		 * monitor.
		 */
		final Long2ObjectOpenHashMap<PreparedChunkResult> storage = new Long2ObjectOpenHashMap<>();
	}
}
