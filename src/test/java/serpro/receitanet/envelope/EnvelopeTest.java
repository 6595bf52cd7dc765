/*
 * Tests the reading side of Envelope against envelopes built by GeradorEnvelope. It covers finding
 * and stripping an envelope at the end of a file, parsing every field back, and rejecting altered,
 * malformed or out-of-range content. Files come from a TemporaryFolder via
 * GeradorEnvelopeTest.arquivoCom, and geradorPreenchido supplies a valid base that each test
 * adjusts. Text is handled as ISO-8859-1 throughout, so each char is exactly one byte and string
 * edits map directly onto byte edits.
 */
package serpro.receitanet.envelope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvelopeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * ISO-8859-1 maps bytes 0 to 255 one-to-one onto chars, so converting with texto and then
	 * bytes is lossless.
	 */
	private static String texto(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private static byte[] bytes(String texto) {
		return texto.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void obterERemoverEnvelope() throws Exception {
		File arquivo = GeradorEnvelopeTest.arquivoCom(pasta, "dados");
		GeradorEnvelope gerador = GeradorEnvelopeTest.geradorPreenchido();
		gerador.anexarEnvelope(arquivo);

		// gerarEnvelope is called again to get the expected bytes, which relies on it returning
		// identical bytes for the same settings.
		assertArrayEquals(gerador.gerarEnvelope(), Envelope.obterEnvelope(arquivo));
		// removerEnvelope returns the same bytes and truncates the file back to the original data.
		assertArrayEquals(gerador.gerarEnvelope(), Envelope.removerEnvelope(arquivo));
		assertEquals("dados", texto(Files.readAllBytes(arquivo.toPath())));
		// Once the envelope is removed, both calls return null and leave the file unchanged, so a
		// second removal does no harm.
		assertNull(Envelope.obterEnvelope(arquivo));
		assertNull(Envelope.removerEnvelope(arquivo));
		assertEquals("dados", texto(Files.readAllBytes(arquivo.toPath())));
	}

	@Test
	public void obterEnvelopeConfereAFormaDoArquivo() throws Exception {
		String envelope = texto(GeradorEnvelopeTest.geradorPreenchido().gerarEnvelope());
		// Espaços depois da tag de fechamento são aceitos e fazem parte do envelope
		File comEspacos = GeradorEnvelopeTest.arquivoCom(pasta, "dados" + envelope + " \r\n");
		assertEquals(envelope + " \r\n", texto(Envelope.obterEnvelope(comEspacos)));
		// Sem a tag de fechamento no fim não há envelope
		File semFechamento = GeradorEnvelopeTest.arquivoCom(pasta, "dados" + envelope + "x");
		assertNull(Envelope.obterEnvelope(semFechamento));
		// O início precisa estar nos últimos 128 KB
		File distante = GeradorEnvelopeTest.arquivoCom(pasta,
				envelope.replace("<area_reservada>", String.join("",
						Collections.nCopies(128 * 1024, " ")) + "<area_reservada>"));
		// The padding goes inside the envelope, before <area_reservada>, so the closing tag is
		// still at the end but the start falls outside the last 131072 bytes.
		assertNull(Envelope.obterEnvelope(distante));
		// An empty file yields null rather than an exception.
		assertNull(Envelope.obterEnvelope(pasta.newFile()));
	}

	@Test
	public void importarDevolveOsDadosDoEnvelope() throws Exception {
		GeradorEnvelope gerador = GeradorEnvelopeTest.geradorPreenchido();
		gerador.setDesenvolvimento(true);
		gerador.setRetificadora(2);
		gerador.setExercicioPGD("2025");
		gerador.setPendenciaUpload("P1");
		gerador.setCompetencia(2026, 11);
		gerador.setNome("Maria", "Razão social");
		gerador.setNI("12345678000199", "cnpj");
		// Sixteen bytes are needed here, because the setter test shows a 15-byte hash is rejected.
		gerador.setHashArquivo(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		gerador.setComentarioAssinatura("assinatura");
		gerador.addAssinatura(new byte[] { 10, 20 });
		gerador.setTamanhoAssinado(5);
		gerador.addExtra("DECLARACAO_ORIGINAL", "S");
		File arquivo = GeradorEnvelopeTest.arquivoCom(pasta, "dados");
		gerador.anexarEnvelope(arquivo);

		Envelope envelope = new Envelope();
		assertTrue(envelope.importar(arquivo));
		// The original content "dados" is 5 bytes, so the envelope starts at offset 5.
		assertEquals(5, envelope.getPosicaoEnvelope());
		assertTrue(envelope.eVersaoDesenvolvimento());
		// An envelope marked as development is reported here as not certifiable.
		assertFalse(envelope.eCertificavel());
		assertEquals(2, envelope.getRetificador());
		assertEquals("IRPF", envelope.getSistema());
		assertEquals(123, envelope.getCodigoTipoArquivo());
		// Values written with setExercicioPGD and setVersaoPGD are read back through
		// getExercicioPA and getVersaoPA.
		assertEquals("2025", envelope.getExercicioPA());
		assertEquals("2026", envelope.getExercicioArquivo());
		assertEquals(7, envelope.getVersaoPA());
		assertEquals("P1", envelope.getCriticaPendenciaUpload());
		assertEquals("DF", envelope.getUF());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 },
				envelope.getHashArquivo());
		// The largest unsigned 32-bit value comes back intact as a long, with no sign loss.
		assertEquals(4294967295L, envelope.getControleRFB());
		assertEquals(2026, envelope.getAnoCompetencia());
		assertEquals(11, envelope.getPeriodoCompetencia());
		assertEquals("Maria", envelope.getNome());
		assertEquals("Razão social", envelope.getRotuloNome());
		assertEquals("12345678000199", envelope.getNI());
		// The type was given in lowercase as "cnpj" and still maps to TIPO_CNPJ.
		assertEquals(Envelope.TIPO_CNPJ, envelope.getTipoNI());
		// The bytes passed to setAreaReservada come back through getDadosValidador.
		assertArrayEquals(new byte[] { 1, 2, 3 }, envelope.getDadosValidador());
		assertEquals(5, envelope.getTamanhoAssinado());
		assertEquals(1, envelope.getAssinaturas().size());
		// The cast is needed because the list's elements are not typed as byte[].
		assertArrayEquals(new byte[] { 10, 20 }, (byte[]) envelope.getAssinaturas().get(0));
		// The key is returned without the ext_ prefix that GeradorEnvelopeTest shows in the XML.
		assertEquals(Collections.singletonMap("DECLARACAO_ORIGINAL", "S"),
				envelope.getDadosExtras());
	}

	@Test
	public void importarRecusaEnvelopeAlterado() throws Exception {
		String envelope = texto(GeradorEnvelopeTest.geradorPreenchido().gerarEnvelope());
		assertTrue(new Envelope().importar(bytes(envelope)));
		// Changing a single value without updating the id attribute makes importar fail.
		assertFalse(new Envelope().importar(bytes(envelope.replace("\"DF\"", "\"SP\""))));
	}

	@Test
	public void importarConfereEstruturaEValores() throws Exception {
		// Null input yields false instead of an exception.
		assertFalse(new Envelope().importar((byte[]) null));
		assertFalse(new Envelope().importar(bytes("<receitanet versao=\"1\">")));

		// exercicio_arquivo é obrigatório na leitura, embora opcional na geração
		GeradorEnvelope semExercicio = GeradorEnvelopeTest.geradorPreenchido();
		semExercicio.setExercicioArquivo(null);
		// area_reservada precisa de texto
		GeradorEnvelope areaVazia = GeradorEnvelopeTest.geradorPreenchido();
		areaVazia.setAreaReservada(new byte[0]);
		// Valores numéricos só com dígitos
		GeradorEnvelope exercicioInvalido = GeradorEnvelopeTest.geradorPreenchido();
		exercicioInvalido.setExercicioPGD("20a5");
		// Tipo de NI só CPF, CNPJ ou NIRF
		GeradorEnvelope tipoNIInvalido = GeradorEnvelopeTest.geradorPreenchido();
		// The int overload accepts type 4 when generating, and only the reader rejects it.
		tipoNIInvalido.setNI("1", 4);
		GeradorEnvelope[] invalidos = { semExercicio, areaVazia, exercicioInvalido, tipoNIInvalido };
		for (int i = 0; i < invalidos.length; i++) {
			// Each of these envelopes generates without error but must fail on import; the index
			// in the message shows which case broke.
			assertFalse("envelope " + i, new Envelope().importar(invalidos[i].gerarEnvelope()));
		}

		GeradorEnvelope nirf = GeradorEnvelopeTest.geradorPreenchido();
		nirf.setNI("1", "NIRF");
		Envelope envelope = new Envelope();
		// With no signatures added, getAssinaturas returns an empty list rather than null.
		assertTrue(envelope.importar(nirf.gerarEnvelope()));
		assertEquals(Envelope.TIPO_NIRF, envelope.getTipoNI());
		assertTrue(envelope.getAssinaturas().isEmpty());

		// Declaração original pode omitir a tag retificadora; o id é o MD5 do envelope sem ele
		String semRetificadora = texto(nirf.gerarEnvelope()).replaceFirst("id=\"[^\"]*\" ", "")
				.replace("<retificadora valor=\"0\"/>\n", "");
		String id = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("MD5").digest(bytes(semRetificadora)));
		assertTrue(envelope.importar(bytes(semRetificadora.replace("<receitanet ",
				"<receitanet id=\"" + id + "\" "))));
		// When the tag is missing, the corrective value reads as 0.
		assertEquals(0, envelope.getRetificador());
	}
}
