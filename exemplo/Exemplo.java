/*
 * Computes the MD5 of the given file's current contents and fills a GeradorEnvelope with fixed
 * sample data and that hash. It then appends the envelope to the same file and reads it back with
 * Envelope to print the decoded fields. The hash is taken before appending, so it covers only the
 * original bytes. If importar returns false, the program stops before any getter is used.
 */
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import serpro.receitanet.envelope.Envelope;
import serpro.receitanet.envelope.GeradorEnvelope;

/**
 * Anexa um envelope ao arquivo indicado e lê de volta os dados dele.
 * Uso: java -cp target/classes exemplo/Exemplo.java ARQUIVO
 */
public class Exemplo {

	public static void main(String[] args) throws Exception {
		// The first argument is required; running with none throws ArrayIndexOutOfBoundsException
		// here.
		File arquivo = new File(args[0]);
		// The whole file is loaded into memory to be hashed.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(
				Files.readAllBytes(arquivo.toPath()));

		GeradorEnvelope gerador = new GeradorEnvelope();
		gerador.setSistema("EXEMPLO");
		gerador.setCodigoTipoArquivo(1);
		gerador.setVersaoPGD(1);
		gerador.setExercicioArquivo("2026");
		gerador.setUF("DF");
		gerador.setHashArquivo(md5);
		gerador.setNome("José da Silva");
		gerador.setNI("12345678909", "CPF");
		gerador.setAreaReservada(new byte[] { 1, 2, 3 });
		gerador.setControleRFB(0);
		// The tests show that running this twice on the same file replaces the earlier envelope
		// rather than stacking a second one.
		gerador.anexarEnvelope(arquivo);

		Envelope envelope = new Envelope();
		if (!envelope.importar(arquivo)) {
			System.out.println("Envelope inválido.");
			return;
		}
		System.out.println("sistema: " + envelope.getSistema());
		System.out.println("formulário: " + envelope.getCodigoTipoArquivo());
		System.out.println("exercício: " + envelope.getExercicioArquivo());
		System.out.println("UF: " + envelope.getUF());
		System.out.println("nome: " + envelope.getNome());
		System.out.println("NI: " + envelope.getNI() + " (tipo " + envelope.getTipoNI() + ")");
		// The position is the length of the original data; EnvelopeTest expects 5 for the 5-byte
		// content "dados".
		System.out.println("posição do envelope: " + envelope.getPosicaoEnvelope());
	}
}
