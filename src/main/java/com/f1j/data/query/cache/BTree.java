/*
 * Keeps a sorted B-tree of ValueHandle keys with no duplicates. Each node holds up to m_maxKeys
 * keys in a chunk built from the prototype, plus one more child link than keys. add descends from
 * the root with the shared m_state, which records the path on a stack, and returns an equal key
 * instead of inserting. Otherwise insert places the key in the leaf; a full node is split and the
 * climb continues up the recorded path, growing a new root if the split reaches the top. Iterators
 * own a separate State and walk the keys in ascending or descending order using the same kind of
 * (node, index) stack.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.ChunkArray;
import com.f1j.util.Array;

class BTree
{
   public BTree(final ChunkArray.Chunk chunkPrototype)
   {
      m_chunkPrototype = chunkPrototype;
      // The chunk's capacity fixes the key limit per node, and child-link arrays get one slot more
      // (getMaxNodes).
      m_maxKeys = m_chunkPrototype.maxSize();
   }

   private int getMaxNodes()
   {
      return m_maxKeys + 1;
   }

   /**
    * @return number of handles in tree
    */
   public int size()
   {
      // Rises by one for each add that stores a new key; an add that finds an equal key leaves it
      // unchanged. Iterators also stop on this count.
      return m_size; 
   }

   public java.util.Iterator iterator()
   {
      return new Iterator(false);
   }

   public java.util.Iterator reverse()
   {
      return new Iterator(true);
   }

   public ValueHandle add( final ValueHandle rhs)
   {
      // For an empty tree rewind only resets the cursor to the root; for a non-empty one, search
      // clears the stack again before descending.
      m_state.rewind();
      m_state.m_atKey = true;
      if(m_size == 0)
      {
         // The first node is the only one built on the prototype chunk itself; later nodes,
         // including roots made by splits, use replicas.
         m_root = m_state.m_currentNode =  createRoot();
         m_state.m_currentIndex = 0;
         m_root.insert( rhs, m_state.m_currentIndex);
         ++m_size;
         return rhs;
      }
      // On a hit the stored key is returned, so the caller receives the instance already in the
      // tree rather than rhs.
      if(search( m_state, rhs))
         return m_state.m_currentNode.m_keys.get( m_state.m_currentIndex);

      // search has left m_state at the leaf and insertion index, with the ancestor path on the
      // stack, which insert consumes while climbing.
      insert( rhs);
      return rhs;
   }

   /**
    * Each pass inserts rhs into the current node, with origin as its left link and sibling as its
    * right link. A full node first sets aside its last key as parent and the link after it as
    * child, so the insert fits. It then moves the keys above the median into a new sibling,
    * appends parent and child there, and carries the median up as rhs for the next pass after pop.
    */
   private void insert( ValueHandle rhs)
   {
      ValueHandle parent = null;
      Node origin = null, sibling = null, child = null;
      do
      {
         // Phase II: Where to insert rhs?
         boolean isOverflow = false;      
         int splitIndex = m_state.m_currentNode.m_numKeys;
         // With m_maxKeys 4 and keys [10,20,30,40], inserting 25 at index 2 works as follows.
         // numKeys drops to 3 and 40 is saved as parent, so the insert yields [10,20,25,30]. The
         // median 25 then moves up, origin keeps [10,20] and the sibling becomes [30,40].
         if(splitIndex == m_maxKeys)
         {
            isOverflow = true;
            --splitIndex;
            --m_state.m_currentNode.m_numKeys;
            // Index m_maxKeys means rhs belongs after every key, so rhs itself is the set-aside
            // key, its child is the incoming right link, and nothing is inserted into this node.
            if(m_state.m_currentIndex == m_maxKeys)
            {
               parent = rhs.getValueHandle();
               child = sibling;
            }
            else
            {
               parent = m_state.m_currentNode.m_keys.get( splitIndex).getValueHandle();
               child = m_state.m_currentNode.getNode( splitIndex+1);
            }
         }

         // insert
         if( m_state.m_currentIndex != m_maxKeys)
         {
            // Shifting stops at the reduced count, so the set-aside last key is overwritten rather
            // than pushed past the chunk's end.
            m_state.m_currentNode.insert( rhs, m_state.m_currentIndex);
            // On the first pass origin and sibling are null, and setNode allocates nothing for a
            // leaf; on later passes they are the two halves from the split below.
            m_state.m_currentNode.setNode( m_state.m_currentIndex, origin);
            m_state.m_currentNode.setNode( m_state.m_currentIndex + 1, sibling);
         }

         // Phase III: Split?
         if(!isOverflow)
         {
            ++m_size;
            return;
         }
         // For m_maxKeys 4 the offset is 2, so origin keeps keys 0 and 1 and key 2 is the median.
         final int offset = m_maxKeys / 2;
         rhs = m_state.m_currentNode.m_keys.get( offset).getValueHandle();
         origin = m_state.m_currentNode;
         sibling = createNode();
         // Copies keys and links from offset+1 up to m_maxKeys-1 into the sibling; the returned
         // index is its first free key slot.
         final int index = sibling.set( m_state.m_currentNode, offset + 1);
         // pick up existent link from seperator
         sibling.setNode( index, m_state.m_currentNode.getNode( m_maxKeys));
         // The set-aside key goes after the copied keys, with the link that followed the copied
         // range on its left and the saved child on its right.
         sibling.m_keys.put( index, parent);
         sibling.setNode( index + 1, child);
         // The sibling holds m_maxKeys - offset - 1 copied keys plus the set-aside one.
         origin.m_numKeys = offset;
         sibling.m_numKeys = (m_maxKeys - offset);   
         // clean up links that contributed to the offset
         for( int i = origin.m_numKeys; i < m_maxKeys; ++i)
            origin.setNode( i+1, null);
        
         // Phase IV: struct up
      }while( m_state.pop());
      // Reached only when pop finds no ancestor: the root was split, so a new root holds the
      // median with the two halves as children, and the tree grows one level.
      m_root = m_state.m_currentNode = createNode();
      m_state.m_currentIndex = 0;
      // note: m_numKeys is zero
      m_root.insert( rhs, m_state.m_currentIndex);
      m_root.setNode( 0, origin);
      m_root.setNode( 1, sibling);
      ++m_size;   
      return;
   }

   /**
    * Descends from the root to a key equal to target, or to the leaf slot where target belongs.
    * Each node and link index passed through is pushed, so insert and the iterators can climb back
    * up.
    */
   private boolean search( final State state, final ValueHandle target)
   {
      state.clearStack();
      state.m_currentNode = m_root;
      while( true)
      {
         state.m_currentIndex = state.m_currentNode.search( target);

         if(state.m_currentIndex >= 0)
         {
            // we are at a matching key
            state.m_atKey = true;
            return true;
         }

         // Node.search encodes a miss as -(slot)-1, so -3 becomes slot 2, which is also the child
         // link to follow down.
         state.m_currentIndex = -state.m_currentIndex - 1;
         if( state.m_currentNode.getNode( state.m_currentIndex) == null)
         {
            state.m_atKey = false;
            return false;
         }
         state.push();
         state.m_currentNode = state.m_currentNode.getNode( state.m_currentIndex);
      }
   }

   private Node createRoot()
   {
      return new Node( true);
   }

   private Node createNode()
   {
      return new Node( false);
   }

   /**
    * Each iterator builds its own State on first use, so walking does not disturb the m_state used
    * by add.
    */
   private class Iterator implements java.util.Iterator
   {
      private Iterator( final boolean reverse)
      {
         m_reverse = reverse;
         m_counter = 0;
      }

      private State getState()
      {
         if(m_state == null)
         {
            m_state = new State();
            if(m_reverse)
               m_state.toEnd();
            else
               m_state.rewind();
         }
         return m_state;
      }

      /**
       * @return true if there are more elements
       */
      public boolean hasNext()
      {
         return m_counter < m_size;
      }

      /**
       * @return the next element in the iteration, or <code>null</code> if there are no more elements
       */
      public Object next()
      {
         // Returns null once m_size keys have been handed out; the counter is what stops the walk,
         // because the State moves do not detect the end.
         ValueHandle result = null;      
         if(hasNext())
         {
            final int status = getNext();
            assert status == 0;
            result = getState().getCurrent();
            ++m_counter;
         }
         return result;
      }

      public void remove()
      {
         throw new UnsupportedOperationException(); // do not support remove
      }

      protected int getNext()
      {
         // Both moves always return 0; the status only feeds the assertion in next.
         return m_reverse ? getState().gotoPrevKey() : getState().gotoNextKey();  
      }

      private State m_state;      
      private final boolean m_reverse;
      private int m_counter;
   }

   private class Node
   {
      private Node( final boolean root)
      {
         // Only the first root uses the prototype chunk itself; every other node gets a replica.
         m_keys = new KeyArray( root ? m_chunkPrototype : m_chunkPrototype.replicate());
      }

      // if m_high != null, then we have collected at least one key
      protected int m_numKeys = 0;
      protected final KeyArray m_keys;

      /*
      * child links
      * leaf nodes do not create
      */
      private NodeArray m_nodes;

      /**
       * Before the binary search, the recorded lowest and highest keys act as shortcuts: a target
       * above m_high maps to the slot after all keys, and one below m_low to slot 0. A miss
       * returns -(slot)-1. For keys [10,20,30] and target 25, mid 1 moves low to 2, mid 2 moves
       * high to 1, and the result is -3.
       */
      protected int search( final ValueHandle target)
      {
         if(m_high != null && m_high.compareTo( target) < 0)
            return -m_numKeys - 1;

         if(m_low != null && m_low.compareTo( target) > 0)
            return -1;

         int low = 0;
         int high = m_numKeys - 1;
         int mid = 0;
         do 
         {
            mid = ( low + high) / 2;

            final ValueHandle current = m_keys.get( mid);
            final int comp = current.compareTo( target);
            if(comp == 0)
               return mid;
            else if(comp > 0)
               high = mid - 1;
            else
               low = mid + 1;
        
            if(low > high)
               return -low - 1;          
         } while( true);
      }

      /**
       * Keys from index on, and the links after index, shift right by one, which leaves link index
       * as the new key's left link; callers set links index and index+1 afterwards. m_low changes
       * on an insert at 0 and m_high on an append, both to the handle from getValueHandle.
       */
      protected void insert( final ValueHandle target, final int index )
      {
         if(index < m_numKeys)
         {
            final int count = m_numKeys - index;
            m_keys.m_chunk.copyChunk( m_keys.m_chunk, index, index + 1, count);
            if(m_nodes != null)
               System.arraycopy( m_nodes.getObjects(), index + 1, m_nodes.getObjects(), index + 2,  count);
         }  
         if(index == 0)
         {
            m_low = target.getValueHandle();
            if(index == m_numKeys)
               m_high = m_low;
         }
         else if(index == m_numKeys)
            m_high = target.getValueHandle();
         m_keys.put( index, target);
         ++m_numKeys;
      }

      private void getNodes()
      {
         assert m_nodes == null;

         m_nodes = new NodeArray();
         // Leaves never reach this, because setNode returns before allocating when the link is
         // null.
         m_nodes.setSize( getMaxNodes(), true);
      }

      private Node getNode( final int index)
      {
         // A missing array marks a leaf, so every link of a leaf reads as null; search and the
         // State walks detect leaves this way.
         return m_nodes == null ? null : m_nodes.get( index);
      }

      private void setNode( final int index, final Node node)
      {
         if(m_nodes == null)
         {
            if(node == null)
               return;
            getNodes();
         }
         m_nodes.setObject( index, node);
      }

      /**
       * Fills this empty node from slot 0 with rhs's keys and links starting at from. The count is
       * m_maxKeys - from, and it is returned as the next free slot.
       */
      private int set( final Node rhs, final int from)
      {
         final int count = m_maxKeys - from;
         m_keys.m_chunk.copyChunk( rhs.m_keys.m_chunk, from, 0, count);

         if(rhs.m_nodes != null)
         {
            getNodes();
            System.arraycopy( rhs.m_nodes.getObjects(), from, m_nodes.getObjects(), 0, count);
         }
         return count;
      }

      private ValueHandle m_low;
      private ValueHandle m_high;
   }

   /**
    * Cursor over the tree: the current node and index, plus a stack of the ancestors' (node, link
    * index) pairs. m_atKey tells gotoNextKey that the index points at a key already returned,
    * which must be stepped past.
    */
   private class State
   {
      private class StackEntry
      {
         StackEntry( final Node node, final int index)
         {
            m_node = node;
            m_index = index;
         }
         private Node m_node;
         private int m_index;
      }

     /**
      * Moves to the leftmost leaf at index 0 with m_atKey false, so the first gotoNextKey returns
      * the smallest key without advancing.
      */
     private void rewind()
      {
         m_currentNode = m_root;
         m_currentIndex = 0;

         if(m_size != 0)
         {
            clearStack();

            if(m_currentNode.getNode( m_currentIndex) != null)
               seekLeftTree();
         }
         m_atKey = false;
         // note: not at key
      }

     /**
      * Ends one past the largest key. seekRightTree leaves the index on the last key of the
      * rightmost leaf and the increment undoes that, so the first gotoPrevKey's decrement lands on
      * that key. When the root is a leaf, the index is simply m_numKeys.
      */
     public void toEnd()
      {
         m_currentNode = m_root;

         if(m_size != 0)
         {
            clearStack();

            m_currentIndex = m_currentNode.m_numKeys;
            if(m_currentNode.getNode( m_currentIndex) != null)
            {
               seekRightTree();
               ++m_currentIndex;
            }
         }
         else
            m_currentIndex = 0;
         m_atKey = false;
         // note: not at key
      }

      private int gotoNextKey()
      {
         assert m_size != 0;
         if(m_atKey)
            ++m_currentIndex;

         // no child link at the current index: we are in a leaf
         if(m_currentNode.getNode( m_currentIndex) == null)
         { 
            // At the end of a leaf, climb until an ancestor's saved link index has a key to its
            // right; that key is the successor. Callers must stop before the last key, because pop
            // leaves the cursor unchanged once the stack is empty.
            if(m_currentIndex == m_currentNode.m_numKeys)
            {
               do
               {
                  pop();
               } while( m_currentIndex == m_currentNode.m_numKeys);

               setCurrent();         
               return 0;
            }
            setCurrent();
            return 0;
         }

         // At an inner node the link at the index leads to the subtree of larger keys; the
         // successor is its smallest key.
         seekLeftTree();
         setCurrent();
         return 0;
      }

      public int gotoPrevKey()
      {
         assert m_size != 0;
         // no child link at the current index: we are in a leaf
         if(m_currentNode.getNode( m_currentIndex) == null)
         {
            // At the start of a leaf, climb until the saved link index is above 0; the key just
            // left of that link is the predecessor.
            if(m_currentIndex == 0)
            {
               do
               {
                  pop();
               } while( m_currentIndex == 0);

               --m_currentIndex;
               setCurrent();
               return 0;
            }
            --m_currentIndex;
            setCurrent();
            return 0;
         }
         // At an inner node the link at the index is the subtree left of the current key; the
         // predecessor is its largest key.
         seekRightTree();
         setCurrent();
         return 0;
      }  

      private void setCurrent()
      {
         m_atKey = true;
         m_currentValue = m_currentNode.m_keys.get( m_currentIndex);
      }

      private ValueHandle getCurrent()
      {
         return m_currentValue;
      }

      /**
       * Follows link m_currentIndex and then each first link down to a leaf, pushing every node it
       * leaves so the walk can climb back.
       */
      private void seekLeftTree()
      {
         do
         {
            push();
            m_currentNode = m_currentNode.getNode( m_currentIndex);
            m_currentIndex = 0;
         } while( m_currentNode.getNode( m_currentIndex) != null);
      }

      private void seekRightTree()
      {
         do
         {
            push();
            m_currentNode = m_currentNode.getNode( m_currentIndex);
            m_currentIndex = m_currentNode.m_numKeys; 
         } while( m_currentNode.getNode( m_currentIndex) != null);
         // The loop ends with the index at m_numKeys, one past the last key, so step back onto it.
         --m_currentIndex;
      }

      private void push()
      {
         m_stack.push( new StackEntry( m_currentNode, m_currentIndex)); 
      }

      /**
       * Returns false without moving the cursor when no ancestor is left; insert relies on this to
       * detect that the root was split.
       */
      private boolean pop()
      {
         if(m_stack.getSize() == 0)
            return false;
         final StackEntry se = (StackEntry)m_stack.pop();
         m_currentNode = se.m_node;
         m_currentIndex = se.m_index;
         return true;
      }

      private void clearStack()
      {
         m_stack.clear();
      }

      private final Array m_stack = new Array( StackEntry.class);

      private Node m_currentNode;
      private int m_currentIndex;
      private ValueHandle m_currentValue;
      private boolean m_atKey;
   }

   private final ChunkArray.Chunk m_chunkPrototype;
   private final int m_maxKeys;
   private int m_size;

   private Node m_root;

   /**
    * Cursor for add and insert only; each iterator creates its own.
    */
   private final State m_state = new State();

   private static class KeyArray
   {
      KeyArray( ChunkArray.Chunk chunk)
      {
         m_chunk = chunk;
      }

      public void put( int index, ValueHandle handle)
      {
         m_chunk.put( index, handle);
      }

      public ValueHandle get( int index)
      {
         return (ValueHandle)m_chunk.get( index);
      }

      private final ChunkArray.Chunk m_chunk;
   }

   /**
    * Keeps a typed reference to the backing array whenever the base class replaces it, so get can
    * index it directly.
    */
   private static class NodeArray extends Array<Node>
   {
      @Override
      protected void setObjects(Object[] objects)
      {
         super.setObjects( objects);
         m_nodes = (Node[])objects;
      }

      public NodeArray()
      {
         super( Node.class);
      }
      
      protected Node get( int index)
      {
         return m_nodes[index];
      }
      private Node[] m_nodes;
   }
}
