/**
 * Sorted, doubly linked key/value list whose nodes come from a fixed pool of 512 preallocated
 * nodes. applyDelta starts at a head node and finds the node for a key. If that node exists, its
 * value is combined with a delta through GameCanvas.operate, and the node is unlinked and returned
 * to the pool once the value reaches zero or below. If no node has that key, a new node is
 * inserted after its predecessor, but only for a positive delta. initPool must run before any
 * acquire.
 */
public final class ListNode implements UiConstants {
	ListNode prev;
	ListNode next;
	byte flags;
	int key;
	int value;

	private ListNode() {
		this.reset();
	}

	private void reset() {
		this.prev = null;
		this.next = null;
		this.flags = 0;
		this.key = 0;
		this.value = 0;
	}

	final void unlink() {
		if (null != this.prev) {
			this.prev.next = this.next;
		}

		if (null != this.next) {
			this.next.prev = this.prev;
		}

		this.next = null;
		this.prev = null;
	}

	final void insertAfter(ListNode nextNode) {
		if (null != this.next) {
			this.next.prev = nextNode;
			nextNode.next = this.next;
		}

		this.next = nextNode;
		nextNode.prev = this;
	}

	final int size() {
		int count = 0;

		for (ListNode current = this; null != current; current = current.next) {
			count++;
		}

		return count;
	}

	final ListNode nodeAt(int index) {
		if (index < 0) {
			return null;
		}
		ListNode current = this;
		for (int i = 0; i < index; ++i) {
			current = current.next;
		}
		return current;
	}

	/**
	 * Returns this on an exact key match, or null when this key is already larger. Otherwise it
	 * returns the last node whose successor has a larger key: for keys 0, 2, 5 and key 3, it gives
	 * the node with key 2.
	 */
	private ListNode findInsertPoint(int key) {
		if (this.key == key) {
			return this;
		} else if (this.key > key) {
			return null;
		}

		ListNode current = this;
		while (current.next != null) {
			if (current.next.key > key) {
				return current;
			}
			current = current.next;
		}

		return current;
	}

	final ListNode findFirstFrom(int key) {
		ListNode current = this;
		while (null != current) {
			if (null == current.next) {
				return current;
			}

			if (current.next.key >= key) {
				return current;
			}

			current = current.next;
		}

		return current;
	}

	static void applyDelta(ListNode head, int key, int op, int delta) {
		if (head == null) {
			return;
		}

		ListNode node;
		if (key < head.key) {
			if (delta > 0) {
				node = acquire();
				node.key = key;
				node.value = delta;
				head.insertAfter(node);
			}
		} else if ((node = head.findInsertPoint(key)).key == key) {
			node.value = GameCanvas.operate(node.value, op, delta);
			if (node.value <= 0) {
				node.unlink();
				node.release();
			}
		} else if (delta > 0) {
			ListNode added = acquire();
			added.key = key;
			added.value = delta;
			node.insertAfter(added);
		}
	}

	final ListNode findByKey(int key) {
		ListNode current = this.next;
		while (current != null) {
			if (current.key == key) {
				return current;
			}

			current = current.next;
		}

		return null;
	}

	static ListNode[] pool = null;
	static int poolTop = 0;

	static void initPool() {
		pool = new ListNode[512];
		poolTop = pool.length - 1;

		for (int i = 0; i < pool.length; i++) {
			pool[i] = new ListNode();
		}
	}

	/**
	 * Pops from the top of the pool stack, and release pushes back onto it, so each acquired node
	 * should be released once.
	 */
	static ListNode acquire() {
		ListNode node = pool[poolTop];
		poolTop--;
		node.reset();
		return node;
	}

	final void release() {
		poolTop++;
		pool[poolTop] = this;
	}
}
