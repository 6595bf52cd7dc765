/*
 * Collects bytes one at a time in a ByteArrayOutputStream and returns them as an array, growing on
 * demand with no fixed capacity.
 */
package serpro.receitanet.util;

import java.io.ByteArrayOutputStream;

/**
 * Lista de bytes que cresce conforme bytes são adicionados.
 */
public class ByteList {

	private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

	public void add(byte b) {
		// write(int) keeps the low 8 bits, so negative byte values are stored unchanged.
		_bytes.write(b);
	}

	/**
	 * @return cópia dos bytes adicionados, na ordem de adição
	 */
	public byte[] toArray() {
		// Each call builds a new array, so later adds don't change an array already returned.
		return _bytes.toByteArray();
	}
}
