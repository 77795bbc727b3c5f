/*
 * Keeps a sequence of chunks on a stream, holding only a bounded number of their target chunks in
 * memory. Each PersistentChunk wraps a TargetChunk that is loaded on first access and written back
 * through a ChunkHandle chosen by its persist ID when Pool evicts or commits it. Pool keeps
 * resident chunks in the order they became resident and evicts from the head. The first write
 * reserves a header at the current output position, and flush appends the list of persist IDs and
 * patches the header to point at it. read reverses this: it reads the header, seeks to the list
 * and builds non-resident chunks.
 */
package com.obvivio.util;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.io.StreamContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Persistent sequence of <code>Chunk</code>'s with an upper bound
 * on the number of chunks that can be resident in memory at any time.
 *
 */
public class ChunkRecord {
	
	/** 
	 * Indicates there is no upper bound on the number of chunks that can be resident.
	 */
	public static final int MAX_OCCUPANCY_UNLIMITED = Integer.MAX_VALUE;
	
	/**
	 * Two longs, the position of the persist ID list and a zero placeholder, give 8 + 8 = 16
	 * bytes.
	 */
	private static final int s_headerSize = 16;
	
	/**
	 * -1 means no header has been reserved yet, and the first write reserves one.
	 */
	private long m_initialPosition = -1;
	/**
	 * This order is what flush writes to the stream and what read rebuilds.
	 */
	private final ArrayList m_persistentChunkList = new ArrayList();
	
	private final StreamContext m_streamContext;
	private final ChunkHandle.Collection m_handleCollection;
	
	private final Pool m_pool;
	
	/**
	 * Constructs a new record.
	 * @param streamContext The persistent stream.
	 * @param chunk The prototypical <code>Chunk</code>.
	 * @param maxOccupancy The maximum number of chunks that can be resident in memory at any given time.
	 */
	public ChunkRecord(StreamContext streamContext, TargetChunk chunk, int maxOccupancy){
		m_streamContext = streamContext;
		m_pool = new Pool(chunk, maxOccupancy);
		m_handleCollection = new ChunkHandle.Collection(m_streamContext);
	}
	
	/**
	 * Gets the initial <code>Chunk</code>.
	 */
	public ChunkArray.Chunk makePersistent(){
		// The prototype itself becomes the first chunk's target, so this is valid only while no
		// chunk is resident.
		return m_pool.getInitialPersistentChunk();
	}
	
	/**
	 * Returns an iterator over the persistent chunks, which are initially not resident.
	 */
	public java.util.Iterator read()throws IOException{
		final DataInputStream in = m_streamContext.getInputStream();
		// The stream must be positioned at the header start, which is the position
		// checkInitialPosition captured when writing.
		long persistID = in.getLong();
		in.getLong(); // dummy
		in.seek(persistID);
		
		int size = in.getInt();
		for(int i=0; i<size; i++){
			// Each chunk starts non-resident with a persist ID and clean, and its target is read
			// on first access.
			add(m_pool.new PersistentChunk(in.getLong()));
		}
		
		return m_persistentChunkList.iterator();
	}
	
	/**
	 * Returns an iterator over the target chunks.
	 */
	public java.util.Iterator readChunks() throws IOException {
		return Collections.collect(read(), new Collections.Collector(){
			public Object collect(Object o) {
				// getTarget makes each chunk resident, which can evict earlier chunks once the
				// occupancy limit is reached.
				return ((Pool.PersistentChunk) o).getTarget();
			}
		});
	}
	
	/**
	 * Commits all resident chunks.
	 */
	public void commit()throws IOException{
		// Writes every resident chunk, leaves none resident, and then writes the persist ID list
		// and header.
		m_pool.commit();
	}
	
	/**
	 * Sets the maximum number of persistent chunks that can be resident in memory.
	 * @param maxOccupancy The new value of the maximum occupancy.
	 */
	public void setMaxOccupancy(int maxOccupancy)throws IOException{
		m_pool.setMaxOccupancy(maxOccupancy);
	}
	
	/**
	 * Closes the persistent stream.
	 */
	public void close()throws IOException{
		m_streamContext.close();
	}
	
	void writeTargetChunk(Pool.PersistentChunk persistentChunk)throws IOException{
		// The header must be reserved before any chunk data so that the data lands after those 16
		// bytes.
		checkInitialPosition();
		chooseHandle(persistentChunk).setChunk(persistentChunk, m_streamContext);
		// A chunk that was evicted, reloaded and written again keeps a single entry, at the cost
		// of a linear search.
		if(!m_persistentChunkList.contains(persistentChunk)){
			add(persistentChunk);
		}
	}
	
	void flush()throws IOException{
		final DataOutputStream out = m_streamContext.getOutputStream();
		// The list size is 4 + 8n bytes, so three chunks take 28 bytes starting at this position.
		long persistID = out.getPosition();
		int size = m_persistentChunkList.size();
		out.putInt(size);
		
		for(int i=0; i<size; i++){
			out.putLong(((Pool.PersistentChunk) m_persistentChunkList.get(i)).getPersistID());
		}
		
		assert m_initialPosition > -1;
		long endPosition = out.getPosition();
		// Patches the header and then returns to the end so later writes append rather than
		// overwrite.
		out.seek(m_initialPosition);
		out.putLong(persistID);
		out.putLong(0); // dummy
		out.seek(endPosition);
	}
	
	TargetChunk readTargetChunk(Pool.PersistentChunk persistentChunk)throws IOException{
		assert persistentChunk.getPersistID() != Pool.PersistentChunk.PersistID_NONE;
		chooseHandle(persistentChunk).readTargetChunk(persistentChunk);
		return persistentChunk.getTarget();
	}
	
	private void add(Pool.PersistentChunk persistentChunk){
		m_persistentChunkList.add(persistentChunk);
	}
	
	private ChunkHandle chooseHandle(Pool.PersistentChunk persistentChunk){
		return m_handleCollection.getChunkHandle(persistentChunk.getPersistID());
	}
	
	private void checkInitialPosition()throws IOException{
		if(m_initialPosition == -1){
			DataOutputStream out = m_streamContext.getOutputStream();
			m_initialPosition = out.getPosition();
			// Skips past the header space, which flush fills in later.
			out.seek(m_initialPosition+s_headerSize);
		}
	}
	
	class Pool{
		private final LinkedList m_residentChunkList = new LinkedList();
		
		private int m_maxOccupancy;
		private TargetChunk m_firstTargetChunk;
		private TargetChunk m_targetChunkPrototype;
		
		private Pool(TargetChunk targetChunkPrototype, int maxOccupancy){
			assert targetChunkPrototype != null;
			assert maxOccupancy > 0;
			m_targetChunkPrototype = targetChunkPrototype;
			// The prototype doubles as the first target, and getFirstTargetChunk hands it out once
			// before clearing it.
			m_firstTargetChunk = targetChunkPrototype;
			m_maxOccupancy = maxOccupancy;
		}
		
		private PersistentChunk getInitialPersistentChunk(){
			assert m_residentChunkList.isEmpty();
			
			addPersistentChunk(new PersistentChunk(getFirstTargetChunk()));
			// The chunk just added is the last element of the list.
			return m_pool.getMostRecentlyUsedPersistentChunk();
		}
		
		private TargetChunk makeTargetChunkPersistent(PersistentChunk persistentChunk)throws IOException{
			// Evicting before loading keeps the count at or below the limit: with a limit of 2 and
			// two chunks resident, a third access drops to 1 and then back to 2.
			if(m_residentChunkList.size() == m_maxOccupancy){
				commitLeastRecentlyUsedPersistentChunk();
			}
			
			TargetChunk targetChunk = getNewTargetChunk();
			persistentChunk.setTarget(targetChunk);
			
			// A chunk with no ID gets an empty target, and a persisted chunk has its contents read
			// from the stream.
			if(persistentChunk.getPersistID() != ChunkRecord.Pool.PersistentChunk.PersistID_NONE){
				readTargetChunk(persistentChunk);
			}
			return targetChunk;
		}
		
		private TargetChunk getFirstTargetChunk(){
			TargetChunk ret = m_firstTargetChunk;
			if(m_firstTargetChunk != null){
				m_firstTargetChunk = null;
			}
			return ret;
		}
		
		private TargetChunk getNewTargetChunk(){
			TargetChunk targetChunk = getFirstTargetChunk();
			return targetChunk != null? targetChunk : (TargetChunk) m_targetChunkPrototype.replicate();
		}
		
		private void addPersistentChunk(PersistentChunk persistentChunk){
			m_residentChunkList.add(persistentChunk);
		}
		
		private void removePersistentChunk(PersistentChunk persistentChunk){
			m_residentChunkList.remove(persistentChunk);
		}
		
		private void commit()throws IOException{
			// Each call removes the head through makeNonResident, so the loop shrinks the list to
			// empty.
			while(m_residentChunkList.size() > 0){
				commitLeastRecentlyUsedPersistentChunk();
			}
			ChunkRecord.this.flush();
		}
		
		private void setMaxOccupancy(int maxOccupancy)throws IOException{
			// Lowering the limit evicts from the head until the list fits, while
			// MAX_OCCUPANCY_UNLIMITED never evicts here.
			while(m_residentChunkList.size() > maxOccupancy){
				commitLeastRecentlyUsedPersistentChunk();
			}
			m_maxOccupancy = maxOccupancy;
		}
		
		private PersistentChunk getMostRecentlyUsedPersistentChunk(){
			return (PersistentChunk) m_residentChunkList.getLast();
		}
		
		/**
		 * The head is the chunk that became resident earliest, because reading a chunk does not
		 * reorder the list.
		 */
		private void commitLeastRecentlyUsedPersistentChunk()throws IOException{
			((PersistentChunk) m_residentChunkList.getFirst()).makeNonResident();
		}
			
		class PersistentChunk implements ChunkArray.Chunk{
			
			private static final long PersistID_NONE = -1;
			
			private long m_persistID = PersistID_NONE;
			private TargetChunk m_target;
			/**
			 * A new chunk starts dirty so its first commit writes it, and the persisted-chunk
			 * constructor clears this flag.
			 */
			private boolean m_dirty = true;
			/**
			 * Caches the value so that later maxSize calls do not force the target to load.
			 */
			private int m_maxSize = -1;
			
			/** for replication */
			private PersistentChunk(){
			}
			
			/** for initial chunk */
			private PersistentChunk(TargetChunk targetChunk){
				assert targetChunk != null;
				m_target = targetChunk;
			}

			/** for persisted chunk */
			private PersistentChunk(long persistID){
				assert persistID != PersistID_NONE;
				m_persistID = persistID;
				m_dirty = false;
			}
			
			long getPersistID(){
				return m_persistID;
			}
			
			void setPersistID(long persistID){
				m_persistID = persistID;
			}
			
			void setTarget(TargetChunk targetChunk){
				assert m_target == null;
				m_target = targetChunk;
			}
			
			final TargetChunk getTarget(){
				// Loads on demand, and the IOException is wrapped because the Chunk methods do not
				// declare it.
				try{
					makeResident();
					return m_target;
				} catch (IOException e) {
					assert false: "Could not get target chunk: " + e.getMessage();
					throw new RuntimeException("Could not get target chunk: " + e.getMessage(), e);
				}
			}
			
			private void commit()throws IOException{
				// Writes when the chunk has never been written, or when it is resident and
				// modified.
				if(m_persistID == PersistID_NONE || (m_target != null && m_dirty)){
					writeTargetChunk(this);
				}
			}
			
			private void makeNonResident()throws IOException{
				commit();
				// A null target marks the chunk non-resident, so the next getTarget reloads it
				// from the stream.
				m_target = null;
				m_dirty = false;
				removePersistentChunk(this);
			}
			
			private void makeResident()throws IOException{
				if(m_target == null){
					// Runs before the append, so any eviction happens first and this chunk ends up
					// at the tail.
					makeTargetChunkPersistent(this);
					addPersistentChunk(this);
				}
			}
			
			public ChunkArray.Chunk replicate(){
				// A replica has no ID and is dirty, so its first access gets a fresh prototype
				// replica and it is written at its next commit.
				return new PersistentChunk();
			}
			
			public java.util.Iterator iterator(){
				return getTarget().iterator();
			}
			
			public Object get(int idx){
				return getTarget().get(idx);
			}
			
			public void add(Object o) throws ChunkArray.Chunk.OverflowException{
				getTarget().add(o);
				m_dirty = true;
			}
			
			public int size(){
				return getTarget().size();
			}
			
			public int maxSize(){
				if(m_maxSize == -1){
					m_maxSize =  getTarget().maxSize();
				}
				return m_maxSize;
			}
			
			public void put(int idx, Object o) throws ArrayIndexOutOfBoundsException{
				getTarget().put(idx, o);
				m_dirty = true;
			}
			
			public void copyChunk(ChunkArray.Chunk chunk, int srcPos, int dstPos, int length){
				assert chunk instanceof PersistentChunk;
				final PersistentChunk persistentChunk = (PersistentChunk) chunk;
				// If making this chunk resident evicts the source, the local reference still holds
				// the source's contents for the copy.
				final TargetChunk source = persistentChunk.getTarget();
				getTarget().copyChunk(source, srcPos, dstPos, length);
				m_dirty = true;
			}
		}
	}
}
