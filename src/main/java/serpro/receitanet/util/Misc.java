/*
 * Static helpers: one hashes data in a single pass with the named algorithm, the other checks that
 * a control value fits the unsigned 32-bit range.
 */
package serpro.receitanet.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Funções auxiliares do envelope.
 */
public class Misc {

	/**
	 * @param algoritmo
	 *            nome do algoritmo de hash, como "MD5"
	 * @return hash dos dados
	 * @throws NoSuchAlgorithmException
	 *             se o algoritmo não estiver disponível
	 */
	public static byte[] calcularHash(String algoritmo, byte[] dados)
			throws NoSuchAlgorithmException {
		// A new MessageDigest is created on every call, so calls share no digest state.
		return MessageDigest.getInstance(algoritmo).digest(dados);
	}

	/**
	 * @return <code>true</code> se o controle RFB cabe em 32 bits sem sinal
	 *         (0 a 4294967295)
	 */
	public static boolean eValidoControleRFB(long controle) {
		// For example, 4294967295 gives true, while 4294967296 and -1 give false, matching the
		// setter test.
		return controle >= 0 && controle <= 4294967295L;
	}
}
