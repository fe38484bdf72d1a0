/*
 * Steps over a list's entries with one key of lookahead: next holds the key to return and current
 * holds the key last returned. Subclasses fill next by overriding getNext, which here returns
 * null, so a base instance yields nothing.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.maapi.MaapiSchemas;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents an iterator over list entries
 *
 *
 */
public class NavuListEntryIterator implements Iterator<NavuListEntry> {

	private static final Logger log = LogManager
			.getLogger(NavuListEntryIterator.class);

	protected ConfKey next;

	protected ConfKey current;

	protected NavuList navuList;

	protected NavuListEntryIterator() {
	}

	protected NavuListEntryIterator(NavuList navuList) {
		this.navuList = navuList;
	}

	@Override
	public boolean hasNext() {
		return this.next != null;
	}

	@Override
	public NavuListEntry next() {
		// When the iterator is exhausted it returns null rather than throwing.
		if (!hasNext()) {
			return null;
		}
		this.current = this.next;
		// The lookahead advances before the entry is built, so a failed elem call loses only that
		// one entry.
		this.next = getNext();
		try {
			return elem(this.current);
		} catch (NavuException e) {
			log.error("", e);
		}
		return null;
	}

	protected NavuListEntry elem(ConfKey key) throws NavuException {
		if (key == null) {
			return null;
		}
		return this.navuList.elem(key);
	}

	protected NavuContext getContext() {
		return navuList.context();
	}

	protected boolean isKeyLess() {
		int[] keyHash = this.navuList.getInfo().getCSNode().getNodeInfo()
				.getKeys();
		// A list whose key hash array is null or empty counts as keyless.
		return keyHash == null ? true : keyHash.length <= 0;
	}

	protected List<MaapiSchemas.CSNode> getCSNodeChildren() {
		return this.navuList.getInfo().getCSNode().getChildren();
	}

	protected int[] getKeys() {
		return this.navuList.getInfo().getCSNode().getNodeInfo().getKeys();
	}

	protected boolean isOper() {
		return this.navuList.getInfo().isOper();
	}

	@Override
	public void remove() {
		if (this.current == null) {
			return;
		}
		try {
			this.navuList.delete(this.current);
		} catch (ConfException e) {
			log.error("", e);
			throw new RuntimeException(e);
		}
		// Clearing current makes a second remove before the next call to next do nothing.
		this.current = null;
	}

	protected ConfKey getNext() {
		return null;
	}
}
