/*
 * Tests GeradorEnvelope: the XML it writes, its checks for required fields, how it appends to
 * files, and the range checks in its setters. The static helpers geradorPreenchido and arquivoCom
 * are shared with EnvelopeTest, so changing them affects both test classes.
 */
package serpro.receitanet.envelope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeradorEnvelopeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/** Gerador com todos os dados obrigatórios, e o exercício que Envelope exige. */
	static GeradorEnvelope geradorPreenchido() {
		GeradorEnvelope gerador = new GeradorEnvelope();
		gerador.setSistema("IRPF");
		gerador.setCodigoTipoArquivo(123);
		gerador.setVersaoPGD(7);
		gerador.setExercicioArquivo("2026");
		gerador.setUF("DF");
		gerador.setHashArquivo(new byte[16]);
		// The ampersand, quotes and angle bracket exercise the XML escaping checked below.
		gerador.setNome("José & \"Filhos\" <Ltda>");
		gerador.setNI("12345678909", "CPF");
		gerador.setAreaReservada(new byte[] { 1, 2, 3 });
		// This is the top of the accepted range, so the upper bound is exercised on every round
		// trip.
		gerador.setControleRFB(4294967295L);
		return gerador;
	}

	static File arquivoCom(TemporaryFolder pasta, String dados) throws Exception {
		File arquivo = pasta.newFile();
		// The data is written as ISO-8859-1 so each char is one byte, matching the offsets
		// Envelope reports.
		Files.write(arquivo.toPath(), dados.getBytes(StandardCharsets.ISO_8859_1));
		return arquivo;
	}

	@Test
	public void gerarEnvelopeEscreveOsDadosInformados() throws Exception {
		GeradorEnvelope gerador = geradorPreenchido();
		gerador.addAssinatura(new byte[] { 10 });
		gerador.addAssinatura(new byte[] { 20 });
		gerador.setTamanhoAssinado(99);
		gerador.addExtra("ANO", "2004");
		String xml = new String(gerador.gerarEnvelope(), StandardCharsets.ISO_8859_1);

		assertTrue(xml, xml.startsWith("<receitanet id=\""));
		assertTrue(xml, xml.endsWith("</receitanet>"));
		// The ampersand, quotes and "<" are escaped, while ">" is left as is.
		assertTrue(xml, xml.contains("<nome valor=\"José &amp; &quot;Filhos&quot; &lt;Ltda>\"/>"));
		// Each signature is written in Base64 on its own pkcs7 line, in the order added: {10}
		// becomes Cg== and {20} becomes FA==.
		assertTrue(xml, xml.contains("<assinaturas num_bytes_assinados=\"99\">\n"
				+ "<pkcs7>Cg==</pkcs7>\n<pkcs7>FA==</pkcs7>\n</assinaturas>"));
		assertTrue(xml, xml.contains("<ext_ANO valor=\"2004\"/>"));
	}

	@Test
	public void gerarEnvelopeRecusaDadoObrigatorioAusente() throws Exception {
		GeradorEnvelope gerador = new GeradorEnvelope();
		gerador.setSistema("IRPF");
		gerador.setVersaoPGD(7);
		try {
			gerador.gerarEnvelope();
			fail();
		} catch (IllegalStateException e) {
			// Several required fields are unset, and the test checks only that the message
			// contains this label.
			assertTrue(e.getMessage(), e.getMessage().contains("(código receitanet)"));
		}
	}

	@Test
	public void anexarEnvelopeSubstituiOAnterior() throws Exception {
		File arquivo = arquivoCom(pasta, "dados");
		GeradorEnvelope gerador = geradorPreenchido();
		gerador.anexarEnvelope(arquivo);
		gerador.setUF("SP");
		// The second call replaces the first envelope, so the file ends up as the data followed by
		// the newest envelope only.
		gerador.anexarEnvelope(arquivo);

		byte[] esperado = ("dados" + new String(gerador.gerarEnvelope(),
				StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
		assertArrayEquals(esperado, Files.readAllBytes(arquivo.toPath()));

		// Sem dado obrigatório o envelope anterior fica no arquivo
		gerador.setSistema(null);
		try {
			gerador.anexarEnvelope(arquivo);
			fail();
		} catch (IllegalStateException e) {
			// The check fails before the file is touched, so its bytes stay as they were.
			assertArrayEquals(esperado, Files.readAllBytes(arquivo.toPath()));
		}
	}

	@Test
	public void anexarEnvelopeEmArquivoVazioSubstituiOAnterior() throws Exception {
		File arquivo = pasta.newFile();
		GeradorEnvelope gerador = geradorPreenchido();
		gerador.anexarEnvelope(arquivo);
		// In an empty file the envelope is the whole content, and a second call still replaces it
		// instead of doubling it.
		gerador.anexarEnvelope(arquivo);

		assertArrayEquals(gerador.gerarEnvelope(), Files.readAllBytes(arquivo.toPath()));
	}

	@Test(expected = FileNotFoundException.class)
	public void anexarEnvelopeRecusaArquivoInexistente() throws Exception {
		// A missing file raises FileNotFoundException instead of being created.
		geradorPreenchido().anexarEnvelope(new File(pasta.getRoot(), "inexistente"));
	}

	@Test
	public void settersRecusamValoresForaDaFaixa() {
		GeradorEnvelope gerador = new GeradorEnvelope();
		// Each lambda must throw IllegalArgumentException: 4294967296 is one past the 32-bit
		// limit, and a 15-byte hash is too short.
		Runnable[] invalidos = { () -> gerador.setControleRFB(4294967296L),
				() -> gerador.setControleRFB(-1), () -> gerador.setVersaoPGD(-1),
				() -> gerador.setHashArquivo(new byte[15]),
				() -> gerador.setTamanhoAssinado(-1), () -> gerador.setNI("1", "RG") };
		for (int i = 0; i < invalidos.length; i++) {
			try {
				invalidos[i].run();
				fail("aceitou o valor " + i);
			} catch (IllegalArgumentException e) {
				// esperado
			}
		}
	}
}
