/*
 * Exposes a list's entries as an Iterable and picks the iterator from the kind of context the list
 * belongs to. A MAAPI context supplies its own iterator, while a CDB session context gets the
 * nested class. That class counts the list's instances once, walks them by position and reads each
 * entry's key from the session. It feeds those keys into the base iterator's one-key lookahead.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.maapi.MaapiSchemas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents an accessor to list entries
 *
 *
 */
public class NavuListEntryContext implements Iterable<NavuListEntry> {

	private static Logger log = LogManager.getLogger(NavuListEntryContext.class);

	private NavuList navuList;

	protected NavuListEntryContext(NavuList navuList) {
		this.navuList = navuList;
	}

	@Override
	public Iterator<NavuListEntry> iterator() {
		try {
			if (this.navuList.context.isMaapi()) {
				return navuList.context.getNavuListIterator(navuList);
			}
			else if (this.navuList.context.isCdbSession()) {
				return new NavuListEntryCdbSessionIterator(navuList);
			}
			throw new UnsupportedOperationException(
					"Operation not supported for context unknown");
		} catch (Throwable e) {
			// Every failure, including the UnsupportedOperationException thrown just above for an
			// unknown context kind, reaches the caller wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private static class NavuListEntryCdbSessionIterator extends
	NavuListEntryIterator {

		private static final Logger log = LogManager.getLogger(NavuListEntryCdbSessionIterator.class);

		private CdbSession session;

		private int index = 0;

		/**
		 * -1 means not yet counted; the first getNext call replaces it with the session's instance
		 * count.
		 */
		private int numEntries = -1;

		protected NavuListEntryCdbSessionIterator(NavuList navuList)
				throws Exception {
			super(navuList);
			this.session = getCdbSession();
			// Prefetching the first key makes hasNext correct before any call to next.
			this.next = getNext();
		}

		protected CdbSession getCdbSession() {
			CdbSession cdbSession = null;
			if (isOper()) {
				cdbSession = getContext().getReadOperSession();
			}
			else {
				cdbSession = getContext().getReadConfSession();
			}
			return cdbSession;
		}

		private ConfPath keyPath(int i, String tag) throws ConfException {
			return keyPath(i).copyAppend(tag);
		}

		/**
		 * Points at the entry with position i by appending "[i]" to the list's format string.
		 */
		private ConfPath keyPath(int i) throws ConfException {
			return new ConfPath(
					this.navuList.context.getMountIdInterface(),
					this.navuList.fmt + "[" + i + "]",
					this.navuList.arguments);
		}

		private ConfPath keyPath() {
			ConfPath path = null;
			try {
				path = new ConfPath(
						this.navuList.context.getMountIdInterface(),
						this.navuList.fmt,
						this.navuList.arguments);
			} catch (ConfException e) {
				log.error("", e);
			}
			return path;
		}

		/**
		 * Returns the index it had on entry. With 2 entries, key 0 is read and the index becomes
		 * 1. Key 1 is read, and since 1+1 is not below 2 the index becomes -1. After that, getNext
		 * returns null.
		 */
		protected int incrementIndex() {
			int i;
			final int oldIndex = this.index;
			if (this.index + 1 < this.numEntries) {
				i = ++this.index;
			}
			else {
				i = -1;
			}
			this.index = i;
			return oldIndex;
		}

		protected int getCurrentIndex() {
			return this.index;
		}

		@Override
		protected ConfKey getNext() {
			ConfKey nextKey = null;
			try {
				if(this.numEntries == -1) {
					this.numEntries = this.session.getNumberOfInstances(keyPath());
				}
				if (this.numEntries > 0) {
					if (getCurrentIndex() > -1) {
						if (isKeyLess()) {
							nextKey = getPseudoKey(getCurrentIndex());
						}
						else {
							nextKey = getNextKey(getCurrentIndex());
						}
						incrementIndex();
					}
				}

			} catch (Throwable e) {
				// Any read error is logged and ends the iteration, because a null key makes
				// hasNext false.
				log.error("", e);
				nextKey = null;
			}
			return nextKey;
		}

		private ConfKey getNextKey(int index) throws Exception {
			final List<ConfObject> keyList = new ArrayList<ConfObject>();
			// The outer loop runs over the key hashes, so values come out in schema key order,
			// each read from the matching child leaf of that entry.
			for (int keyHash : getKeys()) {
				for (MaapiSchemas.CSNode child : getCSNodeChildren()) {
					if (child.getTagHash() == keyHash) {
						String childtag = child.getTag();
						keyList.add(session.getElem(keyPath(index, childtag)));
					}
				}
			}
			return new ConfKey(keyList.toArray(new ConfObject[0]));
		}

		private ConfKey getPseudoKey(final int index) throws Exception {
			// Moves the shared session's working position into the entry; the first element of the
			// resulting path is taken as the entry's key.
			this.session.cd(keyPath(index));
			final ConfObject[] pseudoPath = this.session.getcwdPath();
			final ConfKey pseudoKey = (ConfKey) pseudoPath[0];
			return new ConfKey(pseudoKey.elements());
		}
	}
}
