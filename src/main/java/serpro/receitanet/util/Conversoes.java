/*
 * Static helpers that turn text into ISO-8859-1 bytes and convert bytes to and from standard
 * Base64.
 */
package serpro.receitanet.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Conversões entre texto, bytes e Base64 usadas pelo envelope.
 */
public class Conversoes {

	/**
	 * Bytes do texto em ISO-8859-1, a codificação em que o envelope é lido.
	 */
	public static byte[] bytesFromString(String s) {
		// Characters outside ISO-8859-1 are replaced with '?' rather than raising an error.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Base64 padrão, com preenchimento e sem quebras de linha.
	 */
	public static String base64StringFromBytes(byte[] dados) {
		return Base64.getEncoder().encodeToString(dados);
	}

	public static byte[] bytesFromBase64String(String base64) {
		// Input that isn't valid Base64 throws IllegalArgumentException.
		return Base64.getDecoder().decode(base64);
	}

	public static byte[] bytesFromBase64Bytes(byte[] base64) {
		// Decodes Base64 held as bytes, with the same rules and exceptions as the String version.
		return Base64.getDecoder().decode(base64);
	}
}
