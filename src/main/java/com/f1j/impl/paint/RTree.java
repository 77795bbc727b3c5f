/*
 * Keeps a spatial index of rectangular items as an R-tree: interior Node objects hold child nodes,
 * and Leaf objects hold the indexed items, with every leaf m_nLevels deep. insert goes down to the
 * leaf that needs the least enlargement and adds the item there. A node that overflows
 * m_nMaxChildren is split around its most wasteful pair of entries, and a new root is grown when a
 * split reaches the top. delete removes the item from its leaf, condenses underfull nodes by
 * reinserting their children, and shrinks a root left with one child. Iterators walk depth first
 * with one saved index per level, filtering by up to two rectangles and an optional type. Nodes,
 * leaves and iterators are recycled through free lists on the tree, and live iterators hold a lock
 * count that insert and delete assert is zero.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.f1j.util.AbstractContainer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Enum;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.util.Arrays;
import java.util.logging.Logger;

public class RTree extends Obj implements AbstractContainer {

	/**
	 * Contract met by each indexed entry and by every Node. rtGetNode returns the node itself for
	 * tree nodes and null for plain items, which is how the code tells interior children from leaf
	 * entries. The geometry calls let the tree measure growth, overlap and containment without
	 * knowing the concrete shape.
	 */
	public interface Item extends Mutable {

		/**
		 * Type tag that iterators and findItem compare by identity (==); the tree defines its own
		 * two instances for nodes and leaves.
		 */
		static class EType extends F1Enum {

			public EType() {
			}

			public EType(@SuppressWarnings("rawtypes") Class cls, int ordinal) {
				super(cls, ordinal);

			}

		}

		/**
		 * Called by a leaf when the item joins it outside a split or condense, and by
		 * Leaf.shallowCopy on clones made for a non-undo copy.
		 */
		void rtOnAdd(RTree rtree);

		/**
		 * Called when a leaf removes the item, and on clear when notification is requested.
		 */
		void rtOnRemove(RTree rtree);

		RTree.Node rtGetNode();

		EType rtGetType();

		/**
		 * Used by pickSeeds to measure the bounding area of two entries taken together.
		 */
		long rtGetUnionArea(Item item);

		long rtGetIntersectionArea(Item item);

		long rtGetArea();

		/**
		 * Writes the item's bounds into the given rectangle, replacing its previous contents.
		 */
		void rtGetRect(LRect rect);

		long rtGetUnionArea(LRect rect);

		/**
		 * Enlarges the given rectangle so that it also covers this item.
		 */
		void rtUnion(LRect rect);

		boolean rtIntersects(LRect rect);

		/**
		 * Used by findLeaf to prune subtrees and by assertValid to check that parents cover their
		 * children.
		 */
		boolean rtIsContainedBy(LRect rect);

		boolean rtContains(LPoint point);

		boolean assertValid();

	}

	/**
	 * Pooled iterator over the live tree. init takes the tree lock, and release drops the lock and
	 * pushes the iterator back on the tree's free list. An iterator that is never released leaves
	 * the lock count raised, which insert and delete assert against.
	 */
	public static final class Iterator extends RTree.BaseIterator {

		/**
		 * The next getIterator call takes this object from the free list instead of allocating a
		 * new one.
		 */
		public void release() {
			m_cur = null;
			m_nextFree = getRTree().m_firstFreeIterator;
			getRTree().m_firstFreeIterator = this;
			getRTree().releaseLock();
			m_bHasLock = false;
		}

		void init(Item.EType type, int nRects, long left1, long top1, long right1, long bottom1,
				long left2, long top2, long right2, long bottom2) {
			super.init(type, nRects, left1, top1, right1, bottom1, left2, top2, right2, bottom2);
			// rewind calls init again on an iterator that already holds the lock, so this flag
			// keeps one iterator from raising the count twice.
			if (!m_bHasLock)
				getRTree().getLock();
			m_bHasLock = true;
		}

		protected RTree getRTree() {
			return m_rtree;
		}

		Iterator(RTree rtree) {
			m_bHasLock = false;
			m_rtree = rtree;
		}

		private final RTree m_rtree;
		Iterator m_nextFree;
		boolean m_bHasLock;
	}

	/**
	 * Traversal state shared by the pooled and volatile iterators; subclasses only supply the tree
	 * to walk.
	 */
	public static abstract class BaseIterator {

		public boolean assertValid() {
			assert getRTree().assertValid();
			return true;
		}

		/**
		 * nRects selects the filter: 0 matches everything, 1 tests m_r1, and 2 accepts entries
		 * hitting m_r1 or m_r2, with their union used first as a quick reject. The index array
		 * holds one resume position per level and grows in steps of 4 until it covers m_nLevels;
		 * for example, 6 levels with no array yet gives a size of 8.
		 */
		void init(Item.EType type, int nRects, long left1, long top1, long right1, long bottom1,
				long left2, long top2, long right2, long bottom2) {
			assert assertValid();
			assert nRects >= 0 && nRects <= 2;
			m_cur = null;
			m_eType = type;
			// A null type turns off type filtering.
			m_bCheckType = m_eType != null;
			m_nRects = nRects;
			m_r1.set(left1, top1, right1, bottom1);
			m_r2.set(left2, top2, right2, bottom2);
			if (m_nRects == 2) {
				m_union.copy(m_r2);
				m_union.union(m_r1);
			}
			int size = m_iterIndices == null ? 0 : m_iterIndices.length;
			if (size < getRTree().m_nLevels) {
				do
					size += 4;
				while (size < getRTree().m_nLevels);
				m_iterIndices = new int[size];
			}
			Arrays.fill(m_iterIndices, 0);
			// Interior levels start at child 0. The leaf level starts at -1 because the leaf loop
			// increments before it reads, so its first read is child 0.
			m_iterIndices[getRTree().m_nLevels - 1] = -1;
		}

		public Item get() {
			return m_cur;
		}

		/**
		 * Each call restarts at the root and follows the saved indices down to where the previous
		 * call stopped, returning the next match, or null once the walk is done.
		 */
		public Item getNext() {
			m_cur = getNext(getRTree().m_root, 0);
			return m_cur;
		}

		public boolean next() {
			return getNext() != null;
		}

		public void rewind() {
			init(m_eType, m_nRects, m_r1.left, m_r1.top, m_r1.right,
					m_r1.bottom, m_r2.left, m_r2.top, m_r2.right, m_r2.bottom);
		}

		/**
		 * At interior levels the saved index points at the child whose subtree is still being
		 * walked, so that child is revisited and only passed once it yields nothing. At the leaf
		 * level the saved index is the child returned last, so it is advanced first. The finally
		 * block stores the position for the level on every exit.
		 */
		Item getNext(RTree.Node node, int level) {
			assert level == 0
					|| m_nRects == 0
					|| m_nRects >= 1
					&& node.intersects(m_r1)
					|| m_nRects >= 2
					&& node.intersects(m_r2);
			// Returns null at once when the tree holds no items.
			if (getRTree().m_nItemCount == 0)
				return null;
			int index = m_iterIndices[level];
			try {
				if (node.getLeaf() == null) {
					assert level < getRTree().m_nLevels - 1;
					do {
						Item child = node.m_children[index];
						boolean match = true;
						switch (m_nRects) {
						case 1:
							// Interior children are only tested against the rectangles; the type
							// check applies to items at the leaf level alone.
							match = match & item_intersects(child, m_r1);
							break;

						case 2:
							match = match & child.rtIntersects(m_union)
									&& (child.rtIntersects(m_r1) || child
											.rtIntersects(m_r2));
							break;
						}
						if (match) {
							Item next = getNext(child.rtGetNode(), level + 1);
							if (next != null)
								return next;
						}
						index++;
					} while (index < node.m_nChildren);
					// The exhausted node's position is reset to 0 so the next subtree visited at
					// this level starts from its first child.
					index = 0;
					return null;
				}
				assert level == getRTree().m_nLevels - 1;
				do {
					index++;
					if (index >= node.m_nChildren) {
						// -1 makes the next leaf visited start at its first child after the
						// pre-increment.
						index = -1;
						return null;
					}
					Item child = node.m_children[index];
					boolean match = !m_bCheckType || child.rtGetType() == m_eType;
					if (match)
						switch (m_nRects) {
						case 1:
							match = child.rtIntersects(m_r1);
							break;

						case 2:
							match = child.rtIntersects(m_union)
									&& (child.rtIntersects(m_r1) || child
											.rtIntersects(m_r2));
							break;
						}
					if (match)
						return child;
				} while (true);
			} finally {
				m_iterIndices[level] = index;
			}
		}

		private static boolean item_intersects(Item item, LRect rect) {
			return item.rtIntersects(rect);
		}

		boolean m_bCheckType;
		int m_nRects;
		Item.EType m_eType;
		LRect m_r1;
		LRect m_r2;
		LRect m_union;
		int m_iterIndices[];
		Item m_cur;

		BaseIterator() {
			m_r1 = new LRect();
			m_r2 = new LRect();
			m_union = new LRect();
		}

		protected abstract RTree getRTree();
	}

	/**
	 * Walks a private structural copy made with directCopy at construction, so later inserts and
	 * deletes on the original do not disturb the walk. The leaf entries are the same item objects
	 * as in the original, because Leaf.directCopy copies references. It takes no lock and is not
	 * pooled.
	 */
	public static final class VolatileIterator extends BaseIterator {

		protected RTree getRTree() {
			return m_rtreeCopy;
		}

		VolatileIterator(RTree rtree) {
			m_rtreeCopy = new RTree();
			m_rtreeCopy.directCopy(rtree, CopyInfo.getCopyInfo());
		}

		private RTree m_rtreeCopy;
	}

	/**
	 * Interior tree node whose own bounds, inherited from LRect, cover all of its children. It is
	 * also an Item, so it can sit in its parent's child array.
	 */
	public class Node extends LRect implements Item {

		/**
		 * The asserts require the node to be unparented and childless before it goes on the node
		 * free list.
		 */
		void release() {
			assert getParent() == null;
			assert m_nChildren == 0;
			assert getClass() == Node.class;
			setNext(m_firstFreeNode);
			m_firstFreeNode = this;
		}

		public Mutable newInstance(CopyInfo info) {
			throw new UnsupportedOperationException();
		}

		Node getParent() {
			return m_parent;
		}

		void setParent(Node node) {
			m_parent = node;
		}

		// While a node sits in the free list, the parent link holds the next free node.
		Node getNext() {
			return m_parent;
		}

		void setNext(Node node) {
			m_parent = node;
		}

		Leaf getLeaf() {
			return null;
		}

		public boolean assertValid() {
			return assertValid(true);
		}

		/**
		 * Checks that the array has a spare slot beyond m_nMaxChildren and that the child count is
		 * within bounds, with a root needing at least 2. It also checks that the depth stays above
		 * leaf level and that each child is a distinct node inside these bounds whose parent link
		 * points back here.
		 */
		public boolean assertValid(final boolean bWalkChildren) {
			assert (new Debug.AssertBlock() {

				protected void run() {
					assert m_children.length > m_nMaxChildren : "Node's array of children is too small";
					if (getParent() == null)
						assert m_nChildren >= 2 : "Non-leaf root node has less than 2 children";
					else
						assert m_nChildren >= m_nMinChildren : "Non-leaf node has too few children";
					assert m_nChildren <= m_nMaxChildren : "Node has too many children";
					int depth = 1;
					for (Node ancestor = getParent(); ancestor != null; ancestor = ancestor
							.getParent())
						depth++;

					assert depth < m_nLevels : (new StringBuilder())
							.append("Levels deeper than expected: Expected<")
							.append(m_nLevels).append(", Actual=").append(depth)
							.toString();
					for (int j = 0; j < m_nChildren; j++) {
						Item item = m_children[j];
						for (int k = j + 1; k < m_nChildren; k++)
							assert item != m_children[k] : "Duplicate child";

						Node node = null;
						assert item != null : "Child of non-leaf node is null";
						assert item == null || item.rtIsContainedBy(Node.this) : "Child not contained by parent.  Did you move or resize an item without temporarily removing it from the index?";
						if (item != null) {
							assert (node = item.rtGetNode()) != null : "Child of non-leaf node is not a node";
							assert node
									.getParent() == Node.this : node == null
									|| node.getParent() == null ? "Child's parent is null"
									: "Child's parent is wrong";
							if (bWalkChildren)
								assert node.assertValid();
						}
					}

				}

			}).result();
			return true;
		}

		/**
		 * When the node is invalid, reruns assertValid(false) with the given logger installed
		 * inside a comment block, restoring the previous logger afterwards, then logs the fields
		 * and each child.
		 */
		private boolean dumper(Logger logger, String indent) {
			if (!assertValid(false)) {
				logger.fine((new StringBuilder()).append(indent).append("/**")
						.toString());
				logger.fine((new StringBuilder()).append(indent)
						.append(" * @ye-olde-invalid-javadoc-trick").toString());
				Logger oldLogger = setLogger(logger);
				try {
					assertValid(false);
				} finally {
					setLogger(oldLogger);
				}
				logger.fine((new StringBuilder()).append(indent).append(" */")
						.toString());
			}
			super.dump(logger,
					(new StringBuilder()).append(indent).append("// ").toString());
			logger.fine((new StringBuilder()).append(indent)
					.append("// m_parent=")
					.append(getParent() == null ? "null" : getParent()
							.getDebugRef()).toString());
			logger.fine((new StringBuilder()).append(indent)
					.append("// m_nChildren=").append(m_nChildren).toString());
			for (int i = 0; i < m_nChildren; i++) {
				logger.fine((new StringBuilder()).append(indent)
						.append("{ // m_children[").append(i).append("]")
						.toString());
				Item item = m_children[i];
				if (item != null && item.rtGetNode() != null)
					item.rtGetNode().dump(
							logger,
							(new StringBuilder()).append(indent).append("    ")
									.toString());
				else if (item instanceof com.f1j.util.Debug)
					((com.f1j.util.Debug) item).dump(
							logger,
							(new StringBuilder()).append(indent)
									.append("    // ").toString());
				else {
					logger.fine("\n");
					logger.fine((new StringBuilder()).append(indent)
							.append("    // ").append(item).toString());
				}
				logger.fine((new StringBuilder()).append(indent).append("};")
						.toString());
			}

			return true;
		}

		/**
		 * Does nothing unless assertions are enabled, since the work runs inside an assert; it
		 * returns true either way.
		 */
		public boolean dump(Logger logger, String indent) {
			assert dumper(logger, indent);
			return true;
		}

		public void copy(Const other, CopyInfo info) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Copies the source bounds, then for each source child draws a fresh Node or Leaf of the
		 * same kind from this tree's pools and copies it recursively. getNode and getLeaf set the
		 * parent link, so makeChild is not used and the bounds come from the source rather than
		 * being recomputed.
		 */
		void shallowCopy(Const other, CopyInfo info) {
			Node source = (Node) other;
			copy(source);
			m_nChildren = source.m_nChildren;
			for (int i = 0; i < m_nChildren; i++) {
				Node sourceChild = source.m_children[i].rtGetNode();
				Node child = sourceChild.getLeaf() == null ? RTree.this.getNode(this)
						: RTree.this.getLeaf(this);
				child.shallowCopy(sourceChild, info);
				m_children[i] = child;
			}

		}

		/**
		 * Same structural walk as shallowCopy; the leaves differ only in how their items are
		 * carried over.
		 */
		void directCopy(Node source, CopyInfo info) {
			copy(source);
			m_nChildren = source.m_nChildren;
			for (int i = 0; i < m_nChildren; i++) {
				Node sourceChild = source.m_children[i].rtGetNode();
				Node child = sourceChild.getLeaf() == null ? RTree.this.getNode(this)
						: RTree.this.getLeaf(this);
				child.directCopy(sourceChild, info);
				m_children[i] = child;
			}

		}

		/**
		 * Clears and releases each child subtree bottom-up before resetting this node; releasing
		 * this node itself is left to the caller.
		 */
		public void clear(boolean bNotify) {
			for (int i = 0; i < m_nChildren; i++) {
				Node node = m_children[i].rtGetNode();
				node.clear(bNotify);
				node.release();
			}

			shallowClear();
		}

		/**
		 * Drops the child references without releasing them, detaches the node from its parent and
		 * marks the bounds undefined, which is the state release asserts.
		 */
		public void shallowClear() {
			Arrays.fill(m_children, null);
			m_nChildren = 0;
			setParent(null);
			setUndefinedRect();
		}

		/**
		 * All four coordinates equal to Long.MIN_VALUE mark a node with no children yet. In that
		 * state makeChild copies the first child's bounds instead of uniting with them.
		 */
		public boolean isUndefinedRect() {
			return left == 0x8000000000000000L && top == 0x8000000000000000L
					&& right == 0x8000000000000000L
					&& bottom == 0x8000000000000000L;
		}

		public void setUndefinedRect() {
			set(0x8000000000000000L, 0x8000000000000000L, 0x8000000000000000L,
					0x8000000000000000L);
		}

		/**
		 * The array keeps one slot more than maxChildren because addItem inserts before it checks
		 * for overflow. For example, with a maximum of 20 the 21st child lands in slot 20 and then
		 * triggers a split. An existing array that is already large enough is reused.
		 */
		void init(Node parent, int maxChildren) {
			setParent(parent);
			if (m_children == null || m_children.length <= maxChildren)
				m_children = new Item[maxChildren + 1];
			m_nChildren = 0;
			setUndefinedRect();
		}

		/**
		 * Descends only into children whose bounds contain the point and returns the first match
		 * in child order.
		 */
		Item findItem(LPoint point, EType type) {
			for (int i = 0; i < m_nChildren; i++) {
				Node node = m_children[i].rtGetNode();
				if (node.contains(point)) {
					Item item = node.findItem(point, type);
					if (item != null)
						return item;
				}
			}

			return null;
		}

		/**
		 * Tries every child whose bounds contain the item, because sibling bounds can overlap and
		 * the item may sit under any of them.
		 */
		Leaf findLeaf(Item item) {
			for (int i = 0; i < m_nChildren; i++) {
				Node node = m_children[i].rtGetNode();
				if (item.rtIsContainedBy(node)) {
					Leaf leaf = node.findLeaf(item);
					if (leaf != null)
						return leaf;
				}
			}

			return null;
		}

		/**
		 * At each level takes the child whose area grows least to cover the item, breaking ties by
		 * the smaller area. For example, children of area 100 and 40 that would grow to 120 and 60
		 * both grow by 20, so the area-40 child wins. Leaf overrides this to stop at its own
		 * level, so Integer.MAX_VALUE always ends at a leaf.
		 */
		Node chooseNode(Item item, int depth) {
			// depth counts the levels still to descend; at 0 this node is the target, which
			// condense uses to reinsert entries at a chosen level.
			if (depth-- == 0) {
				assert item.rtGetNode() != null;
				return this;
			}
			assert depth >= 0;
			assert m_nChildren > 0;
			Node node = m_children[0].rtGetNode();
			long bestArea = node.rtGetArea();
			long bestGrowth = item.rtGetUnionArea((LRect) node) - bestArea;
			for (int j = 1; j < m_nChildren; j++) {
				Node candidate = m_children[j].rtGetNode();
				long area = candidate.rtGetArea();
				long growth = item.rtGetUnionArea((LRect) candidate) - area;
				if (growth < bestGrowth || growth == bestGrowth && area < bestArea) {
					node = candidate;
					bestArea = area;
					bestGrowth = growth;
				}
			}

			return node.chooseNode(item, depth);
		}

		Leaf chooseLeaf(Item item) {
			return chooseNode(item, Integer.MAX_VALUE).getLeaf();
		}

		/**
		 * Appends without a capacity check, leaving overflow to the caller. It grows the bounds to
		 * include the child and sets the child's parent link, so only Node items fit here.
		 */
		public void makeChild(Item item) {
			m_children[m_nChildren++] = item;
			if (isUndefinedRect())
				item.rtGetRect(this);
			else
				item.rtUnion(this);
			item.rtGetNode().setParent(this);
		}

		/**
		 * Adds the item here, splits on overflow, then carries the bounds and any split upward. A
		 * split that reaches the root comes back non-null and makes the tree one level taller.
		 */
		void addItem(Item item) {
			Node newNode = null;
			makeChild(item);
			if (m_nChildren > m_nMaxChildren)
				newNode = split();
			Node node = adjustTree(newNode);
			if (node != null)
				grow(node);
		}

		/**
		 * Moves every remaining non-null entry into this node; split uses it once one side needs
		 * all the leftovers to reach the minimum.
		 */
		void addItems(Item items[]) {
			assert !isUndefinedRect();
			for (int i = 0; i < items.length; i++) {
				Item item = items[i];
				if (item != null)
					makeChild(item);
			}

		}

		Node split() {
			return split(RTree.this.getNode(getParent()));
		}

		/**
		 * m_splitting stays raised for the whole split so Leaf.makeChild does not send rtOnAdd for
		 * items that are only being redistributed.
		 */
		Node split(Node node) {
			m_splitting++;
			Node sibling = _split(node);
			m_splitting--;
			return sibling;
		}

		/**
		 * Sets the full child array aside, seeds this node and the sibling with the most wasteful
		 * pair, then places the rest one at a time. Each round picks the entry whose growth
		 * differs most between the two groups and gives it to the group that grows less. Ties go
		 * to the smaller area, then to the group with fewer children.
		 */
		Node _split(Node sibling) {
			setUndefinedRect();
			Item oldChildren[] = m_children;
			m_children = new Item[oldChildren.length];
			int count = m_nChildren;
			m_nChildren = 0;
			pickSeeds(oldChildren, sibling);
			int remaining = count - 2;
			for (; remaining > 0; remaining--) {
				// When a group needs every remaining entry to reach m_nMinChildren, it takes them
				// all at once. For example, with a minimum of 4, this node holding 2 and 2 entries
				// left, both come here.
				if (m_nChildren + remaining == m_nMinChildren) {
					addItems(oldChildren);
					break;
				}
				if (sibling.m_nChildren + remaining == m_nMinChildren) {
					sibling.addItems(oldChildren);
					break;
				}
				long area = getArea();
				long siblingArea = sibling.getArea();
				int bestIndex = -1;
				Item best = null;
				// Starting at -1 makes sure the first non-null candidate is taken even when its
				// difference is 0.
				long bestGrowth = -1L;
				long bestSiblingGrowth = -1L;
				long bestDiff = -1L;
				for (int i = 0; i < oldChildren.length; i++) {
					Item candidate = oldChildren[i];
					if (candidate != null) {
						long growth = candidate.rtGetUnionArea((LRect) this) - area;
						long siblingGrowth = candidate.rtGetUnionArea((LRect) sibling) - siblingArea;
						long diff = Math.abs(siblingGrowth - growth);
						if (diff > bestDiff) {
							bestIndex = i;
							best = candidate;
							bestGrowth = growth;
							bestSiblingGrowth = siblingGrowth;
							bestDiff = diff;
						}
					}
				}

				assert best != null;
				assert oldChildren[bestIndex] == best;
				Node target;
				if (bestGrowth == bestSiblingGrowth)
					if (area == siblingArea)
						target = m_nChildren >= sibling.m_nChildren ? sibling : this;
					else
						target = area >= siblingArea ? sibling : this;
				else
					target = bestGrowth >= bestSiblingGrowth ? sibling : this;
				if (target == this) {
					assert m_nChildren < m_nMaxChildren - 1;
					makeChild(best);
				} else {
					assert target.m_nChildren < m_nMaxChildren - 1;
					target.makeChild(best);
				}
				// Nulling the slot keeps the entry out of later rounds and out of addItems.
				oldChildren[bestIndex] = null;
			}

			assert assertValid();
			assert sibling.assertValid();
			return sibling;
		}

		/**
		 * Tries every pair of non-null entries and keeps the pair whose bounding box wastes the
		 * most: union area minus both areas plus their overlap. For example, two 10x10 squares
		 * spanning a 10x30 box with no overlap waste 300-100-100+0=100.
		 */
		void pickSeeds(Item items[], Node node) {
			int seedIndex1 = -1;
			int seedIndex2 = -1;
			Item seed1 = null;
			Item seed2 = null;
			long worstWaste = -1L;
			assert (new Debug.AssertBlock() {

				protected void run() {
					int count = 0;
					for (int j = 0; j < items.length; j++)
						if (items[j] != null)
							count++;

					assert count >= 2;
				}

			}).result();
			for (int k = 0; k < items.length; k++) {
				Item first = items[k];
				if (first == null)
					continue;
				long firstArea = first.rtGetArea();
				for (int j = k + 1; j < items.length; j++) {
					Item second = items[j];
					if (second == null)
						continue;
					long waste = (first.rtGetUnionArea(second) - firstArea
							- second.rtGetArea() + first
							.rtGetIntersectionArea(second));
					if (waste > worstWaste) {
						seedIndex1 = k;
						seedIndex2 = j;
						seed1 = first;
						seed2 = second;
						worstWaste = waste;
					}
				}

			}

			assert seed1 != null && seed2 != null;
			assert seedIndex1 != seedIndex2;
			assert items[seedIndex1] == seed1;
			assert items[seedIndex2] == seed2;
			assert isUndefinedRect() && node.isUndefinedRect();
			makeChild(seed1);
			node.makeChild(seed2);
			// Both seeds are nulled so the distribution loop does not place them again.
			items[seedIndex2] = null;
			items[seedIndex1] = null;
		}

		/**
		 * Walks from this node to the root, widening each parent to cover its child and adding any
		 * split-off sibling to that parent, which may split the parent in turn. The root returns
		 * whatever split reached it, so the caller can grow the tree.
		 */
		Node adjustTree(Node splitNode) {
			Node parent = getParent();
			if (parent == null)
				return splitNode;
			rtUnion(parent);
			Node parentSplit = null;
			if (splitNode != null) {
				parent.makeChild(splitNode);
				if (parent.m_nChildren > m_nMaxChildren)
					parentSplit = parent.split();
			}
			return parent.adjustTree(parentSplit);
		}

		/**
		 * Shifts the tail left over the removed slot. The spare last slot must be null (asserted),
		 * so a null fills the freed end. The bounds are not shrunk here; condense does that.
		 */
		void removeItem(Item item) {
			assert m_children[m_children.length - 1] == null;
			for (int i = 0; i < m_nChildren; i++)
				if (m_children[i] == item) {
					System.arraycopy(m_children, i + 1, m_children, i,
							(m_children.length - i) - 1);
					m_nChildren--;
					return;
				}

			assert false;
		}

		/**
		 * m_condensing keeps Leaf.makeChild from sending rtOnAdd while the entries of a detached
		 * node are reinserted.
		 */
		public void condense() {
			m_condensing++;
			_condense();
			m_condensing--;
		}

		/**
		 * An underfull non-root node is detached from a parent that still has other children;
		 * otherwise its bounds are recomputed from its children. The parent is condensed next.
		 * Then a detached node's children are reinserted from the root at their old depth, and the
		 * node is cleared and returned to its pool.
		 */
		public void _condense() {
			Node parent = getParent();
			boolean removed = false;
			if (parent != null && m_nChildren < m_nMinChildren
					&& parent.m_nChildren > 1) {
				removed = true;
				parent.removeItem(this);
			} else
			if (m_nChildren > 0) {
				m_children[0].rtGetRect(this);
				for (int i = 1; i < m_nChildren; i++)
					m_children[i].rtUnion(this);

			} else {
				setUndefinedRect();
			}
			if (parent == null)
				return;
			// depth counts ancestors, so chooseNode comes down to this node's own level and the
			// children land back at their original depth. It is counted before parent.condense,
			// which may detach and clear ancestors.
			int depth = 0;
			for (Node ancestor = parent; ancestor != null; ancestor = ancestor.getParent())
				depth++;

			parent.condense();
			if (removed) {
				for (int k = 0; k < m_nChildren; k++) {
					Item item = m_children[k];
					Node target = m_root.chooseNode(item, depth);
					target.addItem(item);
				}

				shallowClear();
				release();
			}
		}

		public void rtOnAdd(RTree rtree) {
		}

		public void rtOnRemove(RTree rtree) {
		}

		public RTree.Node rtGetNode() {
			return this;
		}

		public EType rtGetType() {
			return eTypeNode;
		}

		/**
		 * Only valid with another Node, because the item is read as an LRect.
		 */
		public long rtGetUnionArea(Item item) {
			assert item instanceof Node;
			return rtGetUnionArea((LRect) item);
		}

		/**
		 * Overlap area from the clipped extents. For example, [0,10]x[0,10] and [5,15]x[5,15] give
		 * (10-5)*(10-5)=25. Rectangles that do not intersect give 0.
		 */
		public long rtGetIntersectionArea(Item item) {
			LRect rect = (LRect) item;
			if (intersects(rect)) {
				long minRight = right >= rect.right ? rect.right : right;
				long maxLeft = left <= rect.left ? rect.left : left;
				long minBottom = bottom >= rect.bottom ? rect.bottom : bottom;
				long maxTop = top <= rect.top ? rect.top : top;
				return (minRight - maxLeft) * (minBottom - maxTop);
			} else {
				return 0L;
			}
		}

		public long rtGetArea() {
			return getArea();
		}

		public void rtGetRect(LRect rect) {
			rect.copy(this);
		}

		/**
		 * Area of the bounding box of this node and rect. For example, [0,10]x[0,10] with
		 * [5,15]x[5,15] gives 15*15=225.
		 */
		public long rtGetUnionArea(LRect rect) {
			long maxRight = right <= rect.right ? rect.right : right;
			long minLeft = left >= rect.left ? rect.left : left;
			long maxBottom = bottom <= rect.bottom ? rect.bottom : bottom;
			long minTop = top >= rect.top ? rect.top : top;
			return (maxRight - minLeft) * (maxBottom - minTop);
		}

		public void rtUnion(LRect rect) {
			rect.union(this);
		}

		public boolean rtIntersects(LRect rect) {
			return intersects(rect);
		}

		public boolean rtIsContainedBy(LRect rect) {
			return rect.contains(this);
		}

		public boolean rtContains(LPoint point) {
			return contains(point);
		}

		private Node m_parent;
		Item m_children[];
		int m_nChildren;

		public Node() {
		}
	}

	/**
	 * Bottom-level node whose children are the indexed items rather than nodes. It reports
	 * arrivals and departures to the items and keeps undo references for copies made for undo.
	 */
	class Leaf extends Node {

		public Mutable newInstance(CopyInfo info) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Leaves go on their own free list so that getLeaf never hands out a plain Node.
		 */
		void release() {
			assert getParent() == null;
			assert m_nChildren == 0;
			assert getClass() == Leaf.class;
			setNext(m_firstFreeLeaf);
			m_firstFreeLeaf = this;
		}

		Leaf getLeaf() {
			return this;
		}

		public boolean assertValid() {
			return assertValid(true);
		}

		/**
		 * Also adds its child count to m_nItemCountTest, which the tree-level check compares with
		 * m_nItemCount. It requires every leaf to sit exactly m_nLevels deep.
		 */
		public boolean assertValid(final boolean bWalkChildren) {
			assert (new Debug.AssertBlock() {

				protected void run() {
					assert m_children.length > m_nMaxChildren : "Leaf node's array of children is too small";
					assert getParent() == null
							|| m_nChildren >= m_nMinChildren : "Non-root leaf node has too few children";
					assert m_nChildren <= m_nMaxChildren : (new StringBuilder())
							.append("Leaf node has too many children (children: ")
							.append(m_nChildren).append(" max: ")
							.append(m_nMaxChildren).append(")").toString();
					m_nItemCountTest += m_nChildren;
					int depth = 1;
					for (Node ancestor = getParent(); ancestor != null; ancestor = ancestor
							.getParent())
						depth++;

					assert depth == m_nLevels : (new StringBuilder())
							.append("Unexpected leaf node depth: Expected=")
							.append(m_nLevels).append(", Actual=").append(depth)
							.toString();
					for (int j = 0; j < m_nChildren; j++) {
						Item item = m_children[j];
						assert item != null : "Child of leaf node is null";
						assert item == null || item.rtIsContainedBy(Leaf.this) : "Child of leaf node is not contained by parentChild not contained by parent.  Did you move or resize an item without temporarily removing it from the index?";
						assert item == null
								|| item.rtGetNode() == null : "Child of leaf node is a node";
					}

				}

			}).result();
			return true;
		}

		public void copy(Const other, CopyInfo info) {
			throw new UnsupportedOperationException();
		}

		/**
		 * How items are carried over depends on the copy. A rollback copies state back into the
		 * item objects recorded earlier, so those items are restored in place. An undo save clones
		 * the items and records the source items in m_childUndoRefs for that later rollback. Any
		 * other copy clones the items and tells each clone it now belongs to this tree.
		 */
		void shallowCopy(Const other, CopyInfo info) {
			Leaf leaf = (Leaf) other;
			copy(leaf);
			m_nChildren = leaf.m_nChildren;
			for (int i = 0; i < m_nChildren; i++) {
				Item item = leaf.m_children[i];
				if (info.isUndoRollback()) {
					Item undoRef = leaf.m_childUndoRefs[i];
					// The copy is skipped when the recorded reference is already the same object.
					if (undoRef != item)
						undoRef.copy(item, info);
					m_children[i] = undoRef;
				} else
				if (info.isUndoSave())
					m_children[i] = RTree.this.getClone(item, info);
				else {
					m_children[i] = RTree.this.getClone(item, info);
					m_children[i].rtOnAdd(RTree.this);
				}
			}

			if (info.isUndoSave()) {
				m_childUndoRefs = new Item[m_children.length];
				System.arraycopy(leaf.m_children, 0, m_childUndoRefs, 0,
						m_nChildren);
			}
		}

		/**
		 * Shares the source's item objects by reference, with no cloning and no rtOnAdd.
		 */
		public void directCopy(Node node, CopyInfo info) {
			Leaf leaf = (Leaf) node;
			copy(leaf);
			m_nChildren = leaf.m_nChildren;
			System.arraycopy(leaf.m_children, 0, m_children, 0, m_nChildren);
		}

		/**
		 * Tells each item of its removal only when asked to; a leaf's children are items, not
		 * nodes, so nothing below it is released.
		 */
		public void clear(boolean bNotify) {
			if (bNotify)
				for (int i = 0; i < m_nChildren; i++)
					m_children[i].rtOnRemove(RTree.this);

			shallowClear();
		}

		public void shallowClear() {
			super.shallowClear();
			m_childUndoRefs = null;
		}

		/**
		 * Returns the first item in child order that contains the point and matches the type,
		 * where a null type matches any.
		 */
		Item findItem(LPoint point, EType type) {
			for (int i = 0; i < m_nChildren; i++) {
				Item item = m_children[i];
				if (item.rtContains(point)
						&& (type == null || item.rtGetType() == type))
					return item;
			}

			return null;
		}

		Leaf findLeaf(Item item) {
			for (int i = 0; i < m_nChildren; i++)
				if (m_children[i] == item)
					return this;

			return null;
		}

		/**
		 * Ends every descent at the leaf level, whatever depth remains.
		 */
		Node chooseNode(Item item, int depth) {
			assert item.rtGetNode() == null;
			return this;
		}

		/**
		 * Unlike Node.makeChild, sets no parent link, because items are not nodes.
		 */
		public void makeChild(Item item) {
			m_children[m_nChildren++] = item;
			if ((m_splitting | m_condensing) == 0)
				item.rtOnAdd(RTree.this);
			if (isUndefinedRect())
				item.rtGetRect(this);
			else
				item.rtUnion(this);
			assert item.rtGetNode() == null;
		}

		/**
		 * A leaf splits into a new Leaf, so all leaves stay on one level.
		 */
		Node split() {
			return split(RTree.this.getLeaf(getParent()));
		}

		/**
		 * The item is told it has left before its slot is closed.
		 */
		void removeItem(Item item) {
			item.rtOnRemove(RTree.this);
			super.removeItem(item);
		}

		public EType rtGetType() {
			return eTypeLeaf;
		}

		Item m_childUndoRefs[];

		Leaf() {
			super();
		}
	}

	/**
	 * Shared type tags returned by Node and Leaf; iterators compare types by identity.
	 */
	static final Item.EType eTypeNode = new Item.EType();
	static final Item.EType eTypeLeaf = new Item.EType();
	/**
	 * Default branching bounds; the no-argument constructor uses 4 and kMaxChildren.
	 */
	public static final int kMinChildren = 4;
	public static final int kMaxChildren = 20;
	int m_nMinChildren;
	int m_nMaxChildren;
	/**
	 * Nesting counters; while either is nonzero, leaves skip rtOnAdd because the items are only
	 * moving within the tree.
	 */
	short m_splitting;
	short m_condensing;
	Node m_root;
	/**
	 * Levels from root to leaves inclusive; a lone root leaf counts as 1.
	 */
	int m_nLevels;
	int m_nItemCount;
	/**
	 * With assertions enabled, created when the lock count goes from 0 to 1, capturing the stack
	 * of the first lock holder.
	 */
	Error m_lockInfo;
	int m_nLockCount;
	/**
	 * True for a tree made as an undo save; insert and delete assert that this and m_bNewInstance
	 * are both false.
	 */
	private boolean m_bUndoCopy;
	/**
	 * Set by the copying constructor and cleared once shallowCopy or directCopy fills the tree.
	 */
	private boolean m_bNewInstance;
	/**
	 * Scratch total filled by the validity check as it visits each leaf.
	 */
	int m_nItemCountTest;
	/**
	 * Heads of singly linked free lists: iterators chain through m_nextFree, and nodes and leaves
	 * chain through their parent link.
	 */
	Iterator m_firstFreeIterator;
	Node m_firstFreeNode;
	Leaf m_firstFreeLeaf;

	public RTree() {
		this(4, kMaxChildren);
	}

	public RTree(int minChildren, int maxChildren) {
		m_splitting = 0;
		m_condensing = 0;
		m_nLockCount = 0;
		m_bUndoCopy = false;
		m_bNewInstance = false;
		m_nMinChildren = minChildren;
		m_nMaxChildren = maxChildren;
		init();
	}

	/**
	 * Builds an empty tree marked as a new instance, which insert, delete and shrink assert
	 * against until shallowCopy or directCopy clears the mark. The child limits stay 0 until such
	 * a copy sets them.
	 */
	protected RTree(RTree rtree, CopyInfo info) {
		super(rtree, info);
		m_splitting = 0;
		m_condensing = 0;
		m_nLockCount = 0;
		m_bUndoCopy = false;
		m_bNewInstance = false;
		init();
		m_bNewInstance = true;
		m_bUndoCopy = info != null && info.isUndoSave();
	}

	private void init() {
		m_root = getLeaf(null);
		m_nLevels = 1;
		m_nItemCount = 0;
		assert assertValid();
	}

	public Mutable newInstance(CopyInfo info) {
		return new RTree(this, info);
	}

	public final Mutable deepNewInstance(CopyInfo info) {
		RTree rtree = (RTree) newInstance(info);
		rtree.preallocateForCopy(this, info);
		return rtree;
	}

	public Const shallowClone(CopyInfo info) {
		RTree rtree = (RTree) newInstance(info);
		rtree.shallowCopy(this, info);
		return rtree;
	}

	public Const directClone(CopyInfo info) {
		RTree rtree = (RTree) newInstance(info);
		rtree.directCopy(this, info);
		return rtree;
	}

	/**
	 * Counts nested holders under the tree's monitor; Iterator.init calls it, and Iterator.release
	 * calls releaseLock.
	 */
	void getLock() {
		synchronized (this) {
			m_nLockCount++;
			assert (new Debug.AssertBlock() {

				protected void run() {
					if (m_nLockCount == 1)
						m_lockInfo = new Error();
				}

			}).result();
		}
	}

	void releaseLock() {
		synchronized (this) {
			assert m_nLockCount > 0;
			m_nLockCount--;
		}
	}

	boolean isLocked() {
		return m_nLockCount > 0;
	}

	public boolean assertValid() {
		return assertValid(true);
	}

	/**
	 * Follows first children down to a leaf to count the levels and checks that count against
	 * m_nLevels. It then validates the whole tree and compares the item count gathered from the
	 * leaves.
	 */
	public boolean assertValid(final boolean bWalkChildren) {
		assert (new Debug.AssertBlock() {

			protected void run() {
				m_nItemCountTest = 0;
				int levels = 1;
				assert m_root != null;
				for (Node node = m_root; node.getLeaf() == null; node = node.m_children[0]
						.rtGetNode()) {
					levels++;
					assert node.m_nChildren > 0;
					assert node.m_children[0] != null;
				}

				assert levels == m_nLevels : (new StringBuilder())
						.append("Level counts don't match: Expected=")
						.append(m_nLevels).append(", Found=").append(levels)
						.toString();
				assert m_root.getParent() == null : "Root's parent is non-null";
				if (bWalkChildren) {
					m_root.assertValid();
					assert m_nItemCountTest == m_nItemCount : "Item count is wrong.";
				}
			}

		}).result();
		return true;
	}

	/**
	 * Searches with an iterator limited to the item's own bounds and type, and checks whether
	 * finding that exact object matches bExpected.
	 */
	public boolean assertContains(final Item item, final boolean bExpected) {
		assert (new Debug.AssertBlock() {

			protected void run() {
				LRect rect = new LRect();
				item.rtGetRect(rect);
				Iterator iterator = getIterator(item.rtGetType(), rect, null);
				try {
					boolean found = false;
					for (; !found && iterator.next(); found = iterator.get() == item)
						;
					assert found == bExpected;
				} finally {
					iterator.release();
				}
			}

		}).result();
		return true;
	}

	private boolean dumper(Logger logger, String indent) {
		if (!assertValid(false)) {
			logger.fine((new StringBuilder()).append(indent).append("/**")
					.toString());
			logger.fine((new StringBuilder()).append(indent)
					.append(" * @ye-olde-invalid-javadoc-trick").toString());
			Logger oldLogger = setLogger(logger);
			try {
				assertValid(false);
			} finally {
				setLogger(oldLogger);
			}
			logger.fine((new StringBuilder()).append(indent).append(" */")
					.toString());
		}
		super.dump(logger, (new StringBuilder()).append(indent).append("// ")
				.toString());
		logger.fine((new StringBuilder()).append(indent).append("// m_nMinChildren=")
				.append(m_nMinChildren).toString());
		logger.fine((new StringBuilder()).append(indent).append("// m_nMaxChildren=")
				.append(m_nMaxChildren).toString());
		logger.fine((new StringBuilder()).append(indent).append("// m_nLevels=")
				.append(m_nLevels).toString());
		logger.fine((new StringBuilder()).append(indent).append("// m_nLockCount=")
				.append(m_nLockCount).toString());
		logger.fine((new StringBuilder()).append(indent).append("\n").toString());
		logger.fine((new StringBuilder()).append(indent).append("{ // m_root")
				.toString());
		if (m_root == null)
			logger.fine((new StringBuilder()).append(indent).append("    // null")
					.toString());
		else
			m_root.dump(logger,
					(new StringBuilder()).append(indent).append("    ").toString());
		logger.fine((new StringBuilder()).append(indent).append("};").toString());
		return true;
	}

	public boolean dump(Logger logger, String indent) {
		assert dumper(logger, indent);
		return true;
	}

	public void clear() {
		clear(true);
	}

	public void deepClear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the whole structure to the pools and starts over with one empty root leaf.
	 */
	public void clear(boolean bNotify) {
		m_root.clear(bNotify);
		m_root.release();
		m_root = getLeaf(null);
		m_nLevels = 1;
		m_nItemCount = 0;
		assert assertValid();
	}

	public void preallocateForCopy(Const other, CopyInfo info) {
		throw new UnsupportedOperationException();
	}

	public void copy(Const other, CopyInfo info) {
		throw new UnsupportedOperationException();
	}

	public void shallowCopy(Const other, CopyInfo info) {
		RTree rtree = (RTree) other;
		assert !m_bUndoCopy || m_bNewInstance;
		assert !rtree.m_bUndoCopy || info.isUndoRollback();
		assert !isLocked();
		m_bUndoCopy = info != null && info.isUndoSave();
		m_bNewInstance = false;
		// Removed items are told only when the copy is not part of an undo.
		clear(!info.isUndo());
		m_nMinChildren = rtree.m_nMinChildren;
		m_nMaxChildren = rtree.m_nMaxChildren;
		m_nLevels = rtree.m_nLevels;
		m_nItemCount = rtree.m_nItemCount;
		// The root is released and drawn again after the child limits are copied, so init sizes
		// its array for the new maximum.
		m_root.release();
		m_root = rtree.m_root.getLeaf() == null ? getNode(null)
				: getLeaf(null);
		m_root.shallowCopy(rtree.m_root, info);
		assert info.isUndo() || assertValid();
	}

	public void directCopy(Const other, CopyInfo info) {
		RTree rtree = (RTree) other;
		assert !m_bUndoCopy || m_bNewInstance;
		assert !rtree.m_bUndoCopy || info.isUndoRollback();
		assert !isLocked();
		m_bUndoCopy = info != null && info.isUndoSave();
		m_bNewInstance = false;
		clear(false);
		m_nMinChildren = rtree.m_nMinChildren;
		m_nMaxChildren = rtree.m_nMaxChildren;
		m_nLevels = rtree.m_nLevels;
		m_nItemCount = rtree.m_nItemCount;
		m_root.release();
		m_root = rtree.m_root.getLeaf() == null ? getNode(null)
				: getLeaf(null);
		m_root.directCopy(rtree.m_root, info);
		assert info.isUndo() || assertValid();
	}

	public int getItemCount() {
		return m_nItemCount;
	}

	protected Item getClone(Item item, CopyInfo info) {
		return (Item) item.clone(info);
	}

	/**
	 * Point lookup goes straight down the tree without an iterator, so it takes no lock.
	 */
	public Item findItem(LPoint point, Item.EType type) {
		return m_root.findItem(point, type);
	}

	public Item findItem(LRect rect, Item.EType type) {
		return findItem(rect.left, rect.top, rect.right, rect.bottom,
				type);
	}

	/**
	 * Returns the first item, in traversal order, that intersects the rectangle, or null; the
	 * iterator is released even if the walk throws.
	 */
	public Item findItem(long left, long top, long right, long bottom, Item.EType type) {
		Iterator iterator = getIterator(type, left, top, right, bottom);
		try {
			return iterator.getNext();
		} finally {
			iterator.release();
		}
	}

	/**
	 * Goes down from the root to the leaf needing the least enlargement; addItem then handles
	 * overflow and any root growth.
	 */
	public void insert(Item item) {
		assert !m_bUndoCopy && !m_bNewInstance;
		assert !isLocked();
		m_root.chooseLeaf(item).addItem(item);
		m_nItemCount++;
		assert assertValid();
	}

	/**
	 * Puts a new root over the old root and the split-off sibling, making the tree one level
	 * taller while keeping all leaves at equal depth.
	 */
	void grow(Node node) {
		assert node != null;
		Node oldRoot = m_root;
		m_root = getNode(null);
		m_root.makeChild(oldRoot);
		m_root.makeChild(node);
		m_nLevels++;
	}

	/**
	 * Removes the item, then condenses and shrinks. condense may reinsert the entries of underfull
	 * nodes and leave the root with one child, which shrink then removes.
	 */
	public void delete(Item item) {
		assert !m_bUndoCopy && !m_bNewInstance;
		assert !isLocked();
		assert item.rtGetNode() == null;
		Leaf leaf = m_root.findLeaf(item);
		assert leaf != null;
		if (leaf != null) {
			leaf.removeItem(item);
			leaf.condense();
			shrink();
			m_nItemCount--;
		}
		assert assertValid();
	}

	/**
	 * Removes at most one level per call: when a non-leaf root has a single child, that child
	 * becomes the root.
	 */
	public void shrink() {
		assert !m_bUndoCopy && !m_bNewInstance;
		if (m_root.m_nChildren == 1 && m_root.getLeaf() == null) {
			Node oldRoot = m_root;
			m_root = m_root.m_children[0].rtGetNode();
			m_root.setParent(null);
			m_nLevels--;
			oldRoot.shallowClear();
			oldRoot.release();
		}
	}

	/**
	 * A non-null rect2 gives a two-rectangle filter, a lone rect a one-rectangle filter, and no
	 * rect an unfiltered walk; a non-null rect2 also needs rect.
	 */
	public Iterator getIterator(Item.EType type, LRect rect, LRect rect2) {
		return rect2 != null ? getIterator(type, rect.left, rect.top,
				rect.right, rect.bottom, rect2.left, rect2.top,
				rect2.right, rect2.bottom)
				: rect != null ? getIterator(type, rect.left, rect.top,
						rect.right, rect.bottom) : getIterator(type);
	}

	public Iterator getIterator() {
		return getIterator(null);
	}

	/**
	 * Reuses a pooled iterator when one is free; the returned iterator holds the tree lock until
	 * it is released.
	 */
	public Iterator getIterator(Item.EType type) {
		Iterator iterator = null;
		if (m_firstFreeIterator == null) {
			iterator = new Iterator(this);
		} else {
			iterator = m_firstFreeIterator;
			m_firstFreeIterator = iterator.m_nextFree;
		}
		iterator.init(type, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
		return iterator;
	}

	public Iterator getIterator(Item.EType type, long left, long top, long right,
			long bottom) {
		Iterator iterator = null;
		if (m_firstFreeIterator == null) {
			iterator = new Iterator(this);
		} else {
			iterator = m_firstFreeIterator;
			m_firstFreeIterator = iterator.m_nextFree;
		}
		// The single rectangle fills both slots; with nRects of 1 only the first is tested.
		iterator.init(type, 1, left, top, right, bottom, left, top, right, bottom);
		return iterator;
	}

	public Iterator getIterator(Item.EType type, long left1, long top1, long right1,
			long bottom1, long left2, long top2, long right2, long bottom2) {
		Iterator iterator = null;
		if (m_firstFreeIterator == null) {
			iterator = new Iterator(this);
		} else {
			iterator = m_firstFreeIterator;
			m_firstFreeIterator = iterator.m_nextFree;
		}
		iterator.init(type, 2, left1, top1, right1, bottom1, left2, top2, right2, bottom2);
		return iterator;
	}

	public VolatileIterator getVolatileIterator(Item.EType type, LRect rect,
			LRect rect2) {
		return rect2 != null ? getVolatileIterator(type, rect.left,
				rect.top, rect.right, rect.bottom, rect2.left, rect2.top,
				rect2.right, rect2.bottom)
				: rect != null ? getVolatileIterator(type, rect.left,
						rect.top, rect.right, rect.bottom)
						: getVolatileIterator(type);
	}

	public VolatileIterator getVolatileIterator() {
		return getVolatileIterator(null);
	}

	/**
	 * Each call makes a full structural copy of the tree, so its cost grows with the tree's size;
	 * no lock is taken, so there is nothing to release.
	 */
	public VolatileIterator getVolatileIterator(Item.EType type) {
		VolatileIterator volatileiterator = new VolatileIterator(this);
		volatileiterator.init(type, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
		return volatileiterator;
	}

	public VolatileIterator getVolatileIterator(Item.EType type, long left, long top,
			long right, long bottom) {
		VolatileIterator volatileiterator = new VolatileIterator(this);
		volatileiterator.init(type, 1, left, top, right, bottom, left, top, right, bottom);
		return volatileiterator;
	}

	public VolatileIterator getVolatileIterator(Item.EType type, long left1, long top1,
			long right1, long bottom1, long left2, long top2, long right2, long bottom2) {
		VolatileIterator volatileiterator = new VolatileIterator(this);
		volatileiterator.init(type, 2, left1, top1, right1, bottom1, left2, top2, right2, bottom2);
		return volatileiterator;
	}

	/**
	 * Pops the node free list or makes a new node, then init sets the parent link and empties it.
	 * The node is not added to the parent's children; callers do that.
	 */
	Node getNode(Node parent) {
		Node node = null;
		if (m_firstFreeNode == null) {
			node = new Node();
		} else {
			node = m_firstFreeNode;
			m_firstFreeNode = node.getNext();
			node.setNext(null);
		}
		node.init(parent, m_nMaxChildren);
		return node;
	}

	/**
	 * Leaves are chained through the parent link just like nodes; that link is typed Node, so
	 * getLeaf narrows it back to a Leaf.
	 */
	Leaf getLeaf(Node parent) {
		Leaf leaf = null;
		if (m_firstFreeLeaf == null) {
			leaf = new Leaf();
		} else {
			leaf = m_firstFreeLeaf;
			Node next = leaf.getNext();
			m_firstFreeLeaf = next != null ? next.getLeaf() : null;
			leaf.setNext(null);
		}
		leaf.init(parent, m_nMaxChildren);
		return leaf;
	}

}
