/*
 * Plain stand-in for QuickTime for Java's AtomContainer: a tree of atoms in QuickTime's atom
 * container layout, a 12-byte header then atoms. Each atom has a 20-byte header (size, type,
 * id, 2 reserved bytes, child count, 4 reserved bytes) followed by its children or its data.
 * The container's top-level atoms are the children of its root 'sean' atom.
 */
package quicktime.std.movies;

import quicktime.std.StdQTException;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;

public class AtomContainer extends QTHandleRef {
	static final int HEADER = 12, ATOM_HEADER = 20;
	static final int SEAN = 0x7365616e;

	public AtomContainer() {
		super(new byte[HEADER + ATOM_HEADER]);
		putInt(HEADER, ATOM_HEADER);
		putInt(HEADER + 4, SEAN);
		putInt(HEADER + 8, 1);
	}

	AtomContainer(byte[] bytes) {
		super(bytes);
	}

	/** A container holding a copy of the handle's bytes. */
	public static AtomContainer fromQTHandle(QTHandle handle) {
		return new AtomContainer(handle.getBytes());
	}

	int getInt(int at) {
		return ((bytes[at] & 0xff) << 24) | ((bytes[at + 1] & 0xff) << 16) | ((bytes[at + 2] & 0xff) << 8)
				| (bytes[at + 3] & 0xff);
	}

	void putInt(int at, int v) {
		bytes[at] = (byte) (v >>> 24);
		bytes[at + 1] = (byte) (v >>> 16);
		bytes[at + 2] = (byte) (v >>> 8);
		bytes[at + 3] = (byte) v;
	}

	int childCount(int atom) {
		return ((bytes[atom + 14] & 0xff) << 8) | (bytes[atom + 15] & 0xff);
	}

	/** The offset of the atom that holds the top-level atoms, or -1 when they lie in the container itself. */
	int root() {
		if (bytes.length >= HEADER + ATOM_HEADER && getInt(HEADER + 4) == SEAN)
			return HEADER;
		return -1;
	}

	int parentOffset(Atom parent) {
		return parent == null || parent.offset == 0 ? root() : parent.offset;
	}

	/** The child after prev (the first when prev is null), or null. */
	public Atom nextChildAnyType(Atom parent, Atom prev) throws StdQTException {
		int p = parentOffset(parent);
		int end = p < 0 ? bytes.length : p + getInt(p);
		int at = prev == null ? (p < 0 ? HEADER : p + ATOM_HEADER) : prev.offset + getInt(prev.offset);
		if (p >= 0 && childCount(p) == 0)
			return null;
		if (at + ATOM_HEADER > end)
			return null;
		return new Atom(at);
	}

	/** The index-th child (from 1) of the given type, or null. */
	public Atom findChildByIndex_Atom(Atom parent, int type, int index) throws StdQTException {
		int n = 0;
		for (Atom a = nextChildAnyType(parent, null); a != null; a = nextChildAnyType(parent, a)) {
			if (getAtomType(a) == type && ++n == index)
				return a;
		}
		return null;
	}

	public int getAtomType(Atom atom) throws StdQTException {
		check(atom);
		return getInt(atom.offset + 4);
	}

	public int getAtomDataSize(Atom atom) throws StdQTException {
		check(atom);
		return childCount(atom.offset) == 0 ? getInt(atom.offset) - ATOM_HEADER : 0;
	}

	public AtomData getAtomData(Atom atom) throws StdQTException {
		byte[] data = new byte[getAtomDataSize(atom)];
		System.arraycopy(bytes, atom.offset + ATOM_HEADER, data, 0, data.length);
		return new AtomData(data);
	}

	/** Sets the data of a leaf atom; for atom 0 the data becomes the whole container. */
	public void setAtomData(Atom atom, byte[] data) throws StdQTException {
		if (atom.offset == 0) {
			bytes = data.clone();
			return;
		}
		check(atom);
		int old = getAtomDataSize(atom);
		splice(atom.offset + ATOM_HEADER, old, data);
		grow(atom.offset, data.length - old, false);
	}

	/** Adds a child atom without data to parent. */
	public Atom insertChild(Atom parent, int type, int id, int index) throws StdQTException {
		return insertChild(parent, type, id, index, new byte[0]);
	}

	/** Adds a child atom holding the big-endian int data to parent. */
	public Atom insertChild(Atom parent, int type, int id, int index, int data) throws StdQTException {
		byte[] b = { (byte) (data >>> 24), (byte) (data >>> 16), (byte) (data >>> 8), (byte) data };
		return insertChild(parent, type, id, index, b);
	}

	Atom insertChild(Atom parent, int type, int id, int index, byte[] data) throws StdQTException {
		int p = parentOffset(parent);
		int at = p < 0 ? bytes.length : p + getInt(p);
		byte[] atom = new byte[ATOM_HEADER + data.length];
		System.arraycopy(data, 0, atom, ATOM_HEADER, data.length);
		splice(at, 0, atom);
		putInt(at, atom.length);
		putInt(at + 4, type);
		putInt(at + 8, id);
		if (p >= 0)
			grow(p, atom.length, true);
		return new Atom(at);
	}

	private void check(Atom atom) throws StdQTException {
		if (atom == null || atom.offset < HEADER || atom.offset + ATOM_HEADER > bytes.length)
			throw new StdQTException(-2101, "Not an atom of this container");
	}

	/** Replaces length bytes at offset by data. */
	private void splice(int offset, int length, byte[] data) {
		byte[] b = new byte[bytes.length - length + data.length];
		System.arraycopy(bytes, 0, b, 0, offset);
		System.arraycopy(data, 0, b, offset, data.length);
		System.arraycopy(bytes, offset + length, b, offset + data.length, bytes.length - offset - length);
		bytes = b;
	}

	/** Adds delta to the size of the atom at offset and of each atom that holds it. */
	private void grow(int offset, int delta, boolean newChild) {
		if (newChild) {
			int c = childCount(offset) + 1;
			bytes[offset + 14] = (byte) (c >>> 8);
			bytes[offset + 15] = (byte) c;
		}
		int at = root() < 0 ? HEADER : root();
		while (at >= HEADER && at < bytes.length) {
			int size = getInt(at);
			if (at == offset) {
				putInt(at, size + delta);
				return;
			}
			if (offset > at && offset < at + size) {
				putInt(at, size + delta);
				at += ATOM_HEADER;
			} else {
				at += size;
			}
		}
	}
}
