/*
 * Reads the PGD envelope, an XML block rooted at receitanet at the end of a file, and turns it
 * into typed fields for the getters. obterEnvelope scans backward from the end of the file for the
 * opening tag, and removerEnvelope truncates the file by the same byte count. importar parses
 * those bytes with DOM and then runs three steps in order: the structural check of required
 * elements and attributes, the MD5 check of the envelope against the hash in the root id
 * attribute, and the field loaders that fill the instance state. Each loader returns false on a
 * bad value, and a failure stops the chain but keeps fields set by earlier loaders, so getters are
 * meaningful only after importar returned true.
 */
package serpro.receitanet.envelope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;
import serpro.receitanet.util.Misc;

/**
 * Classe destinada a receber envelopes do PGD para extração de informações
 * importantes do documento sem necessidade de entrar no nível de SAX.
 * 
 * Também se responsabiliza por validar envelopes poupando isso dos códigos que
 * usam a classe.
 * 
 * Não possui validação XML e DTD, faz apenas análises estruturais sendo assim
 * não gera exceções relacionadas a falhas nas definições da DTD.
 */
public class Envelope {

	/** Constante representando tipo de NI Cadastro de Pessoa Física - CPF */
	public static final int TIPO_CPF = 1;

	/**
	 * Constante representando tipo de NI Cadastro Nacional de Pessoas
	 * Jurídicas - CNPJ
	 */
	public static final int TIPO_CNPJ = 2;

	/** Constante representando tipo de NI NIRF */
	public static final int TIPO_NIRF = 3;

	/** Indica se o envelope possui tag de desenvolvimento */
	private boolean _versaoDesenvolvimento;

	/** Indica se o envelope possui tag de certificável */
	private boolean _certificavel = true;

	/** Identificador do sistema no PGD. */
	private String _identificadorSistema;

	/** Sigla do estado */
	private String _uf;

	/** Crítica de pendência de upload informada no envelope */
	private String _pendenciaUpload;

	/** Ano do exercício informado no envelope para o PA */
	private String _exercicioPA;

	/** Ano do exercício informado no envelope para o arquivo */
	private String _exercicioArquivo;

	/** Número de inscrição (usualmente CPF) da pessoa do declarante */
	private String _ni;

	/** Período de competência informado no envelope */
	private Integer _periodoCompetencia;

	/** Ano de competência informado no envelope */
	private Integer _anoCompetencia;

	/** Versão do sistema PGD que gerou o arquivo */
	private Integer _versaoPA;

	/** Versão do envelope atingido */
	private String _versaoEnvelope;

	/** Código do tipo de arquivo que está associado ao envelope */
	private Integer _idArquivo;

	/**
	 * Indentificador usado pelo tipo do NI. Variável poderá assumir uma das
	 * Constantes:
	 * <ul>
	 * <li>TIPO_CPF</li>
	 * <li>TIPO_CNPJ</li>
	 * <li>TIPO_NIRF</li>
	 * </ul>
	 */
	private int _tipoNI;

	/**
	 * Tamanho do trecho do arquivo a ser considerado no processo de cálculo da
	 * assinatura. Se não houver assinatura, será zero.
	 */
	private Long _tamanhoAssinado = new Long(0);

	/**
	 * Indicador de declaração original (zero) ou retificadora
	 */
	private int _indicadorRetificador;

	/**
	 * Assinaturas gravadas diretamente no arquivo (assinatura destacada não é
	 * considerada aqui).
	 */
	private byte[][] _assinaturas = new byte[0][];

	/** Hash do arquivo anunciado no Envelope */
	private byte[] _hashArquivo;

	/** Validador da Receita */
	private byte[] _dadosValidador;

	/** Nome do declarante segundo cadastro, PF ou PJ */
	private String _nomeDeclarado;

	/** Label no Nome do Declarante */
	private String _rotuloNomeDeclarado;

	/**
	 * Map no formato <nome,valor> para os dados adicionais do envelope
	 */
	private Map _dadosExtras;

	/** Posição do inicio do envelope no arquivo */
	private long _posEnvelope = -1;

	/** Controle RFB informado no envelope */
	private long _controleRFB;

	/**
	 * Lê o bloco de envelope de um arquivo do PGD. O envelope deve estar nos
	 * últimos 128KBytes (131072 Bytes) do arquivo, do contrário essa operação
	 * não retornará o envelope, tratará como inválido.
	 * 
	 * @param arquivo
	 *            a ser obtido o envelope
	 * @return o contéudo do envelope ou null se houve problemas com a
	 *         localização do bloco do envelope.
	 * @throws IOException
	 */
	public static byte[] obterEnvelope(File arquivo) throws IOException {
		byte[] envelope;

		RandomAccessFile arq = null;
		// bytesLidos counts every byte read during the backward scan. When the match completes, it
		// equals the distance from the '<' of the opening tag to the end of the file, and that
		// becomes the envelope length.
		int bytesLidos = 0;
		try {
			arq = new RandomAccessFile(arquivo, "r");

			// Assumindo que envelope não possuirá comentários XML em qualquer
			// nível de tag/atributo
			String match = "tenatiecer<"; // reverso de "<receitanet"

			// Se arquivo estiver zerado não há envelope
			if (arq.length() == 0)
				return null;

			// Posiciona no último caracter deste arquivo
			long i, j, k;
			// i is the file offset of the next byte to read; it starts at the last byte and moves
			// back one per iteration. Reading backward delivers the opening tag's bytes in
			// reverse, which is why the match string is reversed, and j counts how many of its
			// characters have matched so far.
			i = arq.length() - 1;
			boolean encontrou = false;
			final int MAX_NUM_BYTES = 128 * 1024;
			assert !encontrou;
			j = 0; // Qual indice dentro do match dado de i para frente?

			// Posiciona o ponteiro no último byte
			arq.seek(i);

			// Procura retroativamente em busca da string que indica o inicio do
			// envelope
			while (!encontrou) {
				// read returns one byte as 0 to 255, or -1 at end of file; the cast lets it be
				// compared with the ASCII characters of the match.
				char ch = (char) arq.read();
				bytesLidos++;

				// Testa se caracter é igual ao byte do match
				if (ch == match.charAt((int) j)) {
					j++;
					if (j == match.length())
						encontrou = true;
				} else {
					// Retorna para o inicio
					j = 0;
				}

				// After the decrement, a match completed at offset p leaves i at p - 1. The scan
				// gives up once it passes offset 0 without a match or once 131072 bytes were read;
				// the size test also applies on the read that completes the match, so the opening
				// tag must start within the last 131071 bytes. Example: a 300-byte file whose tag
				// starts at offset 100 completes the match with bytesLidos 200 and i 99.
				i--;
				if ((i < 0 && !encontrou) || bytesLidos >= MAX_NUM_BYTES) // não encontrou
					// string
					return null;
				else {
					// Move ponteiro par posição anterior (retroativamente)
					arq.seek(Math.max(i, 0));
				}
			}
			assert encontrou;

			// Acerta leitura de Byte do envelope posicionando na tag de
			// abertura
			arq.seek(i + 1);

			// Leia bytes do envelope
			envelope = new byte[bytesLidos];
			// read may return fewer bytes than requested, so the loop keeps reading at the
			// advanced offset until the array is full or read returns -1.
			int numRead = 0;
			for (int offset = 0; offset < envelope.length
					&& (numRead = arq.read(envelope, offset, envelope.length
							- offset)) >= 0; offset = offset + numRead) {
				// Incrementa o offset no laço
			}

			// k starts at the last byte and skips trailing spaces, line feeds, carriage returns
			// and tabs. Those bytes stay in the returned array, so they count in the envelope
			// length and are cut by removerEnvelope. The loop cannot pass index 0 because byte 0
			// is the '<' of the opening tag.
			k = envelope.length - 1;

			// Retrocede em caracteres de espaçamento
			byte b = envelope[(int) k];
			while (b == 0x20 || b == 0x0A || b == 0x0D || b == 0x09) {
				k--;
				b = envelope[(int) k];
			}

			// Testa se último caractere é o fechamento de tag apropriado do
			// envelope
			byte[] tagFechamento = Conversoes
					.bytesFromString(">tenatiecer/<");

			// The closing tag is compared backward from k against its reversed bytes, so
			// tagFechamento[0] meets the last non-whitespace byte; any difference rejects the
			// whole block with null.
			for (int m = 0; m < tagFechamento.length; m++) {
				if (tagFechamento[m] != envelope[(int) k - m]) {
					return null;
				}
			}
			// The array runs from the opening '<' through the final byte of the file, trailing
			// whitespace included.
			return envelope;
		} finally {
			// Closing in finally releases the file on every path, including the early null
			// returns; a close failure is only printed, so it never replaces the method's result
			// or exception.
			try {
				if (arq != null) {
					arq.close();
				}
			} catch (IOException e) {
				// Não deve lançar essa exceção se leitura for OK
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remove o envelope de um arquivo.
	 * 
	 * @param arquivo
	 * @return a definição do envelope retirado
	 * @throws IOException
	 */
	public static byte[] removerEnvelope(File arquivo) throws IOException {
		// Obtém o envelope para poder remover
		byte[] envelope = Envelope.obterEnvelope(arquivo);

		// Se não houver envelope não remover
		if (envelope == null) {
			// With no envelope found the file is left untouched.
			return null;
		} else {
			// Remove o envelope trocando o tamanho do arquivo
			RandomAccessFile arq = null;
			try {
				// Cutting the length by the envelope size ends the file right before the opening
				// '<', since obterEnvelope's array covers everything from there to the end.
				arq = new RandomAccessFile(arquivo, "rw");
				arq.setLength(arq.length() - envelope.length);
			} finally {
				if (arq != null) {
					arq.close();
				}
			}
			// The bytes returned are those read before truncation.
			return envelope;
		}
	}

	/**
	 * Importa dados do envelope e estrutura a partir de um arquivo. Os dados
	 * serão extraídos apenas se o envelope estiver em conformidade com aquilo
	 * que a Receita espera do Sistema PGD (tags obrigatórias e essenciais para
	 * a validação da integridade do arquivo de remessa).
	 * 
	 * @param arquivo
	 *            que possui o envelope
	 * @return <code>true</code> se conseguiu carregar dados com sucesso
	 */
	public boolean importar(File arquivo) throws IOException, ExcecaoEnvelope {
		// obtém o envelope
		byte[] envelope = Envelope.obterEnvelope(arquivo);
		// A null envelope makes importar(byte[]) return false, so the next line never dereferences
		// it.
		boolean fOk = this.importar(envelope);

		// se conseguiu realizar importação atualiza posição do envelope
		if (fOk) {
			// The envelope always ends at the end of the file, so its start is the file length
			// minus its size; a 5000-byte file with a 1200-byte envelope gives 3800. On failure
			// the previous value, -1 on a new instance, stays.
			this._posEnvelope = arquivo.length() - envelope.length;
		}
		return fOk;
	}

	/**
	 * Importa dados do envelope a partir de conteúdo XML em conformidade com
	 * definições do PGD em um vetor de bytes.
	 * 
	 * @param envelope
	 *            definido em vetor de bytes
	 * 
	 * @return <code>true</code> se conseguiu carregar dados com sucesso
	 */
	public boolean importar(byte[] envelope) throws ExcecaoEnvelope {
		if (envelope == null) {
			return false;
		} else {
			Document doc;
			try {
				// Parse errors arrive as SAXException, are logged at info level and become false;
				// ExcecaoEnvelope from parser setup propagates to the caller.
				doc = carregarXML(envelope);
			} catch (SAXException e) {
				Logger.getLogger("serpro.receitanet").info(e.getMessage());
				return false;
			}

			// The structural check must come first: the loaders read required attribute nodes
			// without null checks and rely on it having proved they exist. The hash is checked on
			// the raw bytes before any field is assigned.
			if (!validarEstruturaEnvelope(doc)) {
				return false;
			}
			if (!validarHashDoEnvelope(envelope)) {
				return false;
			}

			// A false here can leave some fields already assigned from this envelope.
			if (!obterDadosDoEnvelope(doc)) {
				return false;
			}
			// Conseguiu carregar informações base
			return true;
		}
	}

	/**
	 * @return <code>true</code> se arquivo possui tag do envelope indicando como certificável
	 */
	public boolean eCertificavel() {
		// Starts true and becomes false once importar reaches the loaders with no certificavel
		// element among the root's children.
		return this._certificavel;
	}

	/**
	 * Verifica se versão do PGD é desenvolvimento. É presumido falso se há
	 * problemas que impeçam o carregamento das informações do envelope.
	 * 
	 * @return <code>true</code> se há indicação de que arquivo é do
	 *         desenvolvimento
	 */
	public boolean eVersaoDesenvolvimento() {
		// Set only by the presence of a desenvolvimento element; its attributes and content are
		// ignored.
		return _versaoDesenvolvimento;
	}

	/**
	 * @return ano da competência embutido no envelope
	 */
	public int getAnoCompetencia() {
		// _anoCompetencia is null until carregarCompetencia stores it, so calling this earlier
		// throws NullPointerException on unboxing.
		return _anoCompetencia.intValue();
	}

	/**
	 * Lista de assinaturas.
	 * 
	 * @return lista de assinaturas contidas no envelope
	 */
	public List getAssinaturas() {
		// Arrays.asList wraps the internal array without copying, so the list cannot be resized or
		// set, but the byte arrays in it are the instance's own. The list is empty when the
		// envelope has no assinaturas element.
		return Collections.unmodifiableList(Arrays.asList(_assinaturas));
	}

	/**
	 * Número de controle RFB informado no envelope.
	 * 
	 * @return numérico com controle RFB
	 */
	public long getControleRFB() {
		// Stays 0 until a value of up to 10 digits is accepted by Misc.eValidoControleRFB.
		return _controleRFB;
	}

	/**
	 * Crítica de pendência de upload informada no envelope.
	 * 
	 * @return texto de crítica
	 */
	public String getCriticaPendenciaUpload() {
		// null when the optional pend_upload element is absent.
		return _pendenciaUpload;
	}

	/**
	 * Mapa com os dados adicionais informados no envelope no formato
	 * <nome,valor>. Ao definir valores com o prefixo "ext_" é gerado um dado
	 * adicional.
	 * <p>
	 * Exemplos:
	 * <ul>
	 * <li><ext_ANOEXERCICIO valor="2004"/> será chave ANOEXERCICIO e valor 2004</li>
	 * <li><ext_DECLARACAO_ORIGINAL valor="S"/> será chave DECLARACAO_ORIGINAL e
	 * valor S</li>
	 * </ul>
	 * 
	 * @return map com dados adicionais
	 */
	public Map getDadosExtras() {
		// _dadosExtras is created only after every other loader succeeds; before that it is null
		// and Collections.unmodifiableMap throws NullPointerException. Keys keep the letter case
		// of the tag name after the prefix.
		return Collections.unmodifiableMap(_dadosExtras);
	}

	/**
	 * Área reservada para o validador da Receita.
	 * 
	 * @return Validador de informações da receita
	 */
	public byte[] getDadosValidador() {
		// Holds the decoded area_reservada content and is returned without copying, so changes by
		// the caller reach this instance.
		return _dadosValidador;
	}

	/**
	 * Extrai do arquivo de remessa o ano do exercício para o movimento
	 * declarado.
	 * 
	 * @return <code>String</code> com ano do exercício
	 */
	public String getExercicioArquivo() {
		// Up to four digits kept as text, so leading zeros survive.
		return _exercicioArquivo;
	}

	/**
	 * Extrai do arquivo de remessa o ano do exercício para o Programado
	 * Anual.
	 * 
	 * @return <code>String</code> com ano do exercício ou <code>null</code> se
	 *         não for informado
	 */
	public String getExercicioPA() {
		return _exercicioPA;
	}

	/**
	 * Extrai o hash do arquivo definido no envelope.
	 * 
	 * @return bytes do hash
	 */
	public byte[] getHashArquivo() {
		// Decoded from the valor attribute of the id child element, not from the root's id
		// attribute used by validarHashDoEnvelope; returned without copying.
		return _hashArquivo;
	}

	/**
	 * Obtém código de formulário extraído do envelope
	 * 
	 * @return <code>int</code> com código do formulário
	 */
	public int getCodigoTipoArquivo() {
		// At most five digits, so the value fits in an int; before a successful load the field is
		// null and unboxing throws.
		return _idArquivo.intValue();
	}

	/**
	 * Identificador do sistema gerado no arquivo.
	 * 
	 * @return <code>String</code> com descritor do sistema
	 */
	public String getSistema() {
		// Any non-empty string is accepted.
		return _identificadorSistema;
	}

	/**
	 * Número de identificação (em geral CPF (identicia tipo)).
	 * 
	 * @return <code>String</code> com identificação (usualmente CPF)
	 */
	public String getNI() {
		// Stored as given; only the tipo attribute is checked, never the number itself.
		return _ni;
	}
	
	/**
	 * Último nome informado no envelope.
	 * 
	 * @return String nome
	 */
	public String getNome() {
		// When several nome elements are direct children of the root, the last one supplied this
		// value.
		return _nomeDeclarado;
	}

	/**
	 * Rótulo do nome do declarante.
	 * 
	 * @return rótulo ou null se não informado
	 */
	public String getRotuloNome() {
		// Taken from the optional label attribute of nome.
		return _rotuloNomeDeclarado;
	}
	
	/**
	 * @return período da competência <code>int</code> embutido no envelope
	 */
	public int getPeriodoCompetencia() {
		// At most two digits, so 0 to 99; before a successful load unboxing throws.
		return _periodoCompetencia.intValue();
	}

	/**
	 * Posição onde inicia o envelope em um arquivo completo. Essa posição
	 * somente possui valor válido se o método importar(File) for utilizado
	 * (this._posEnvelope será 0 ou maior que isso indicando posição do
	 * envelope). É retornado -1 se não foi utilizado um arquivo para obter as
	 * informações do arquivo.
	 * 
	 * @return long com o byte de início do envelope no arquivo importado
	 */
	public long getPosicaoEnvelope() {
		return _posEnvelope;
	}

	/**
	 * Indicador de declaração retificadora (zero indica declaração original)
	 * 
	 * @return número da declaração retificadora
	 */
	public int getRetificador() {
		// 0 without a retificadora element, otherwise its one- or two-digit valor.
		return this._indicadorRetificador;
	}

	/**
	 * Retorna o tamanho do trecho do arquivo que é usado como base para o
	 * cálculo da assinatura a constar no próprio arquivo.
	 * 
	 * @return long com tamanho em bytes do cálculo que é base para assinatura
	 */
	public long getTamanhoAssinado() {
		// Zero unless an assinaturas element supplied num_bytes_assinados.
		return this._tamanhoAssinado.longValue();
	}

	/**
	 * @return tipo do NI declarado (não sendo revalidado)
	 */
	public int getTipoNI() {
		// One of TIPO_CPF, TIPO_CNPJ or TIPO_NIRF after carregarNI succeeds; 0 before.
		return _tipoNI;
	}

	/**
	 * Ache a tag UF no envelope e retorna o valor para estado descrito no
	 * arquivo.
	 * 
	 * @return <code>String</code> com o estado no envelope
	 */
	public String getUF() {
		// Exactly two characters, not checked against any list of states.
		return this._uf;
	}

	/**
	 * @return inteiro versão legível do PA
	 */
	public int getVersaoPA() {
		// At most three digits, so 0 to 999; null and throwing before a successful load.
		return this._versaoPA.intValue();
	}

	/**
	 * Collects direct children of the root whose tag name starts with "ext_" in any letter case
	 * and that carry a valor attribute; extras without valor are skipped and deeper elements are
	 * never visited.
	 */
	private static List getNosExtrasEnvelope(Document doc) {
		List extras = new ArrayList();

		// Obtém a listagem de filhos da raiz do documento
		NodeList filhosRaiz = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < filhosRaiz.getLength(); i++) {
			Node n = filhosRaiz.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& n.getNodeName().toLowerCase().startsWith("ext_")) {
				// Possui atributo valor?
				NamedNodeMap atributos = n.getAttributes();
				Node noAtributo = atributos.getNamedItem("valor");

				// Se valor for elemento adiciona na lista
				if (noAtributo != null) {
					extras.add(n);
				}
			}
		}
		return extras;
	}

	/**
	 * Tests the prefix ignoring case, then drops the first four characters and keeps the rest as
	 * written, so "EXT_Uf" becomes "Uf". Callers pass only names filtered by getNosExtrasEnvelope,
	 * so the exception is not reached on that path.
	 */
	private static String removerPrefixoExtra(String nomeTagExtra) {
		String prefixo = "ext_";
		if (!nomeTagExtra.toLowerCase().startsWith(prefixo)) {
			throw new IllegalArgumentException(
					"Nome de dado adicional deve possuir o prefixo " + prefixo);
		}
		return nomeTagExtra.substring(prefixo.length());
	}

	/**
	 * Example: "2024" with maxLength 4 passes, "20245" fails on length and "20a4" fails on
	 * content. An empty string passes, since the loop never runs, and Character.isDigit also
	 * accepts non-ASCII Unicode digits.
	 */
	private static boolean conferirCampoNumerico(String valor, int maxLength) {
		// Apenas dígitos; maxLength negativo dispensa limite de tamanho
		char[] caracteres = valor.toCharArray();
		boolean ok = true;
		for (int i = 0; i < caracteres.length; i++) {
			ok = ok && Character.isDigit(caracteres[i]);
		}
		if (maxLength >= 0) {
			ok = ok && valor.length() <= maxLength;
		}
		return ok;

	}

	/**
	 * Gives the attribute's raw text, null when it is missing, and an empty string when it is
	 * present but empty.
	 */
	private static String obterAtributo(Node nodo, String nomeAtributo) {
		NamedNodeMap atributos;
		atributos = nodo.getAttributes();
		Node noAtributo = atributos.getNamedItem(nomeAtributo);

		// Nome não foi preenchido
		if (noAtributo == null) {
			return null;
		} else {
			return noAtributo.getNodeValue();
		}

	}

	/**
	 * Each check looks up a name in the map of the root and its direct element children, so deeper
	 * elements never count. The root is stored under its own name, which is how "receitanet" is
	 * found with its id and versao attributes. Optional elements pass when absent and only need
	 * their listed attributes when present.
	 */
	private static boolean validarEstruturaEnvelope(Document envelope)
			throws ExcecaoEnvelope {
		Map nos; // Todos os nodos no nível da raiz

		nos = getNosFilhos(envelope.getDocumentElement());

		if (!validarNo((Node) nos.get("receitanet"), true, "id,versao", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("desenvolvimento"), false, "", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("certificavel"), false, "", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("retificadora"), false, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("sistema"), true, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("formulario"), true, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("exercicio_pgd"), false, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("exercicio_arquivo"), true, "valor",
				false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("pend_upload"), false, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("versao_pgd"), true, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("uf"), true, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("id"), true, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("competencia"), true, "periodo,ano",
				false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("nome"), true, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("ni"), true, "tipo,valor", false)) {
			return false;
		}
		// Deve possuir texto entre as tags
		if (!validarNo((Node) nos.get("area_reservada"), true, "", true)) {
			return false;
		}
		if (!validarNo((Node) nos.get("controle_rfb"), true, "valor", false)) {
			return false;
		}
		if (!validarNo((Node) nos.get("assinaturas"), false,
				"num_bytes_assinados", false)) {
			return false;
		}

		// Verifica validade das tags PKCS7
		if (nos.get("assinaturas") != null) {
			// Only pkcs7 children are checked; other children of assinaturas are ignored, and an
			// assinaturas with no pkcs7 at all still passes.
			Node noAssinatura = (Node) nos.get("assinaturas");
			Node n;
			for (n = noAssinatura.getFirstChild(); n != null; n = n
					.getNextSibling()) {
				if (n.getNodeName().equals("pkcs7")) {
					// Cada tag pkcs7 deve possuir texto
					if (!validarNo(n, false, "", true)) {
						return false;
					}

				}
			}
			return true;
		} else {
			return true;
		}

	}

	/**
	 * When two children share a name the later replaces the earlier in the map, so only the last
	 * is validated; obterTagUnicaOpcional also picks the last, keeping validation and loading on
	 * the same node.
	 */
	private static Map getNosFilhos(Node no) {
		Map nos = new HashMap();
		nos.put(no.getNodeName(), no);

		// Obtém a listagem de filhos da raiz do documento
		NodeList filhosRaiz = no.getChildNodes();
		for (int i = 0; i < filhosRaiz.getLength(); i++) {
			Node n = filhosRaiz.item(i);
			// Guarda nodo do tipo elemento
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				nos.put(n.getNodeName(), n);
			}
		}
		return nos;
	}

	/**
	 * Verifica se o nó fornecido é similar ao esperado.
	 * 
	 * @param no
	 * @param eObrigatorio
	 * @param atributosObrigatorios
	 * @param devePossuirTextoEntreTags
	 * @return <code>true</code> se o nó atende aos requisitos
	 */
	private static boolean validarNo(Node no, boolean eObrigatorio,
			String atributosObrigatorios, boolean devePossuirTextoEntreTags) {
		// Elemento obrigatório ausente invalida o envelope
		if (eObrigatorio && no == null)
			return false;

		// Elemento opcional ausente dispensa as demais verificações
		if (!eObrigatorio && no == null)
			return true;

		// Names come comma-separated with no spaces, so "tipo,valor" yields two and "" yields
		// none. Only presence is tested; an empty attribute value passes.
		String[] atributos = (atributosObrigatorios.equals("")) ? new String[0]
				: atributosObrigatorios.split(",");

		// Verifica se todos os atributos fornecidos nessa chamada estão
		// presentes no elemento
		for (int k = 0; k < atributos.length; k++) {
			String atributo = atributos[k];

			if (no.getAttributes().getNamedItem(atributo) == null)
				return false;

		}

		// Testa se o nodo contém elementos textuais
		if (devePossuirTextoEntreTags) {
			// Only TEXT_NODE children count. Whitespace-only text counts as present, while content
			// given only as a CDATA section does not, because the factory is not set to coalesce.
			NodeList filhosTag = no.getChildNodes();
			boolean temFilhoTexto = false;

			// Para cada filho
			for (int iFilhosTag = 0; iFilhosTag < filhosTag.getLength(); iFilhosTag++) {
				Node filho = filhosTag.item(iFilhosTag);

				// Basta um filho de texto não vazio
				if (filho.getNodeType() == Node.TEXT_NODE
						&& filho.getNodeValue().length() > 0) {
					temFilhoTexto = true;
				}
			}

			// Não há elementos textuais na tag
			if (!temFilhoTexto)
				return false;
		}
		return true;
	}

	private static Document carregarXML(byte[] envelope) throws SAXException,
			ExcecaoEnvelope {
		DocumentBuilderFactory dbf;
		Document doc;

		// Cria uma fábrica de construtores de documento
		dbf = DocumentBuilderFactory.newInstance();
		if (dbf == null) {
			throw new ExcecaoEnvelope("Erro ao ler envelope.");
		}

		// Sem validação por DTD; comentários são ignorados
		dbf.setValidating(false);
		dbf.setIgnoringComments(true);

		// Impede a resolução de entidades externas
		try {
			// Turning off external entities and external DTD loading keeps the parser from reading
			// files or resources named inside the envelope. A rejected feature ends this block at
			// that call, and parsing goes on with the factory as configured so far.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Analisador sem suporte a essas opções
		}

		// Obtém um construtor de documentos
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ExcecaoEnvelope("Erro ao ler envelope.");
		}

		// Analisa os bytes do envelope
		try {
			// An ISO-8859-1 reader maps every byte to one character, so decoding cannot fail.
			// Because the parser receives characters, an encoding declaration in the prolog does
			// not change how the bytes are read.
			doc = db.parse(new InputSource(new InputStreamReader(
					new ByteArrayInputStream(envelope), "ISO-8859-1")));
		} catch (IOException e) {
			// Não deve acontecer, estamos lendo bytes
			throw new ExcecaoEnvelope("Erro ao ler envelope.");
		}
		return doc;
	}

	/**
	 * Searches the raw bytes for the first occurrence of id=", expected to be the root attribute
	 * holding the envelope hash; on a mismatch j restarts at zero. When found, i points just past
	 * the opening quote.
	 */
	private boolean validarHashDoEnvelope(byte[] envelope)
			throws ExcecaoEnvelope {
		// Localiza o atributo id=" que contém o hash do envelope
		byte[] match = { 0x69/* i */, 0x64/* d */, 0x3D/* = */, 0x22 /* " */};
		boolean encontrou = false;
		int j = 0;
		int i;
		for (i = 0; i < envelope.length && !encontrou; i++) {
			if (match[j] == envelope[i]) {
				j++;
				if (j == match.length)
					encontrou = true;
			} else {
				j = 0;
			}
		}

		if (!encontrou) {
			return false;
		}

		// inicioHash is the index of the 'i' of id=".
		int inicioHash = i - match.length;

		// Lê o hash até a aspa de fechamento
		ByteList hash = new ByteList();
		// Collects the encoded hash up to, but not including, the closing quote, where i stops.
		for (; i < envelope.length && envelope[i] != 0x22; i++) {
			hash.add(envelope[i]);
		}
		byte[] hashEnvelope = hash.toArray();

		// O hash é calculado sobre o envelope sem o trecho id="...", a aspa de
		// fechamento e o caractere seguinte
		byte[] envelopeSemHash = new byte[envelope.length
				- hashEnvelope.length - match.length - 2];
		// Example: for <x id="QQ" y/> (14 bytes) the match ends at 7, inicioHash is 3, the hash is
		// QQ and i stops at 9. The new array holds 14-2-4-2 = 6 bytes: "<x " from the first copy
		// and "y/>" from index 11, giving <x y/>. The byte after the closing quote, the space
		// here, is dropped with id="...".
		System.arraycopy(envelope, 0, envelopeSemHash, 0, inicioHash);
		System.arraycopy(envelope, i + 2, envelopeSemHash, inicioHash,
				envelope.length - (i + 2));
		// The hash text is decoded with Conversoes.bytesFromBase64Bytes, and the MD5 digest of the
		// remaining bytes must equal it byte for byte.
		hashEnvelope = Conversoes.bytesFromBase64Bytes(hashEnvelope);
		byte[] hashEnvCalculado;
		try {
			hashEnvCalculado = Misc.calcularHash("MD5", envelopeSemHash);
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 algorithm is a setup error, so it becomes an exception rather than a
			// false result.
			throw new ExcecaoEnvelope("Algoritmo MD5 não disponível");
		}
		return Arrays.equals(hashEnvelope, hashEnvCalculado);
	}

	private boolean obterDadosDoEnvelope(Document envelope)
			throws ExcecaoEnvelope {
		// A root versao other than "1" rejects the envelope before any field is changed.
		if (!carregarVersaoEnvelope(envelope)) {
			return false;
		}
		// The flags are set before the loaders run, so they reflect this envelope even if a later
		// loader fails.
		this._versaoDesenvolvimento = obterTagUnicaOpcional(envelope,
				"desenvolvimento") != null;
		this._certificavel = obterTagUnicaOpcional(envelope, "certificavel") != null;

		// && short-circuits in the written order, so the first loader returning false skips the
		// rest. Required elements were already proven by validarEstruturaEnvelope, so
		// obterTagUnicaObrigatoria does not throw for them on this path.
		if (carregarIdSistema(envelope) && carregarCompetencia(envelope)
				&& carregarVersaoPA(envelope) && carregarUF(envelope)
				&& carregarCritUpload(envelope) && carregarExercicios(envelope)
				&& carregarHashArquivo(envelope) && carregarNI(envelope)
				&& carregarRetificador(envelope) && carregarFormulario(envelope)
				&& carregarNome(envelope) && carregarDadosValidador(envelope)
				&& carregarControleRFB(envelope) && carregarAssinaturas(envelope)) {
			// Extras are collected only once every other loader has succeeded.
			carregarDadosExtras(envelope);
			return true;
		}
		return false;
	}

	private void carregarDadosExtras(Document doc) {
		// A new map on each call, so extras from a previous import on this instance are discarded.
		this._dadosExtras = new HashMap();

		List lsNoExtra = getNosExtrasEnvelope(doc);

		for (Iterator i = lsNoExtra.iterator(); i.hasNext();) {
			Node noExtra = (Node) i.next();
			String nomeTagExtra = noExtra.getNodeName();
			String valor = noExtra.getAttributes().getNamedItem("valor")
					.getNodeValue();
			// The key is the tag name without its prefix; a later extra with the same name
			// overwrites an earlier one.
			if ((valor != null) && (nomeTagExtra != null)) {
				this._dadosExtras.put(removerPrefixoExtra(nomeTagExtra), valor);
			}
		}
	}

	private boolean carregarAssinaturas(Document doc) {
		// Without assinaturas the signature array and signed size keep their current values, which
		// on a new instance are empty and 0.
		Node noAssi = obterTagUnicaOpcional(doc, "assinaturas");
		if (noAssi != null) {
			NamedNodeMap atributos = noAssi.getAttributes();
			Node atributo = atributos.getNamedItem("num_bytes_assinados");
			if (atributo == null) {
				return false;
			}
			try {
				// No length limit here; a value too large for a long makes new Long throw
				// NumberFormatException, which becomes false.
				if (!conferirCampoNumerico(atributo.getNodeValue(), -1)) {
					return false;
				}
				this._tamanhoAssinado = new Long(atributo.getNodeValue());
			} catch (NumberFormatException e) {
				return false;
			}

			// Signatures keep document order.
			List nosPKCS7 = this.obterFilhos(noAssi, "pkcs7");
			this._assinaturas = new byte[nosPKCS7.size()][];

			for (int i = 0; i < this._assinaturas.length; i++) {
				Node nodo = (Node) nosPKCS7.get(i);

				// The structural check required non-empty text in each pkcs7; the first child's
				// value is trimmed of surrounding whitespace before decoding.
				String conteudo = nodo.getFirstChild().getNodeValue();
				conteudo = conteudo.trim();
				this._assinaturas[i] = Conversoes
						.bytesFromBase64String(conteudo);
			}
			return true;
		} else {
			return true;
		}
	}

	private boolean carregarControleRFB(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "controle_rfb");

		NamedNodeMap atributos = nodo.getAttributes();
		nodo = atributos.getNamedItem("valor");
		// Surrounding whitespace is trimmed before the digit check; at most 10 digits means at
		// most 9999999999, so parseLong cannot overflow.
		String valorControleRFB = nodo.getNodeValue().trim();
		if (!conferirCampoNumerico(valorControleRFB, 10)) {
			return false;
		}
		long tempRFB = Long.parseLong(valorControleRFB);
		// When rejected, the field keeps its previous value.
		if (!Misc.eValidoControleRFB(tempRFB)) {
			return false;
		}
		this._controleRFB = tempRFB;
		return true;
	}

	private boolean carregarDadosValidador(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "area_reservada");
		// Validador é o conteúdo da tag em base64
		String dadosValidador = nodo.getFirstChild().getNodeValue();
		// Surrounding whitespace, such as line breaks around the encoded text, is removed before
		// decoding the first child's text.
		dadosValidador = dadosValidador.trim();
		this._dadosValidador = Conversoes
				.bytesFromBase64String(dadosValidador);
		return true;
	}

	private boolean carregarNome(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "nome");
		// Nome do declarante está no atributo valor
		this._nomeDeclarado = obterAtributo(nodo, "valor");

		// valor is mandatory for nome, while label is optional and may stay null.
		if (this._nomeDeclarado == null) {
			return false;
		}
		this._rotuloNomeDeclarado = obterAtributo(nodo, "label");
		return true;
	}

	private boolean carregarFormulario(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "formulario");
		NamedNodeMap atributos = nodo.getAttributes();
		nodo = atributos.getNamedItem("valor");
		if (!conferirCampoNumerico(nodo.getNodeValue(), 5)) {
			return false;
		}
		this._idArquivo = new Integer(nodo.getNodeValue());
		return true;
	}

	private boolean carregarRetificador(Document doc) {
		Node noRet = obterTagUnicaOpcional(doc, "retificadora");

		// Se não houver a tag é declaração original
		if (noRet == null) {
			// A missing retificadora marks an original declaration, stored as 0.
			this._indicadorRetificador = 0;
		} else {
			// Nó está presente
			NamedNodeMap atributos = noRet.getAttributes();
			Node nodo = atributos.getNamedItem("valor");
			// At most two digits, so 0 to 99.
			if (!conferirCampoNumerico(nodo.getNodeValue(), 2)) {
				return false;
			}
			this._indicadorRetificador = Integer.parseInt(nodo.getNodeValue());
		}
		return true;
	}

	private boolean carregarNI(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "ni");
		// Número de inscrição é declarado no atributo valor
		this._ni = obterAtributo(nodo, "valor");
		if (this._ni == null) {
			return false;
		}

		// Tipo de identificação do NI
		String stTipo = obterAtributo(nodo, "tipo");

		if (stTipo == null) {
			return false;
		}

		// tipo must be one digit and then one of 1, 2 or 3: "2" is accepted as TIPO_CNPJ, while
		// "0" or "4" pass the digit check but fall to default and reject the envelope.
		if (!conferirCampoNumerico(stTipo, 1)) {
			return false;
		}
		int codTipoNI = Integer.parseInt(stTipo);
		switch (codTipoNI) {
		// Identificador é válido
		case TIPO_CNPJ:
		case TIPO_CPF:
		case TIPO_NIRF:
			break;
		default:
			return false;
		}
		// _ni was stored above, so a rejected tipo still leaves the new number in place.
		this._tipoNI = codTipoNI;
		return true;
	}

	private boolean carregarHashArquivo(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "id");
		NamedNodeMap atributos = nodo.getAttributes();
		// The valor attribute is decoded with no size or content check, so this loader always
		// returns true.
		nodo = atributos.getNamedItem("valor");

		// Hash está no atributo valor, em base64
		this._hashArquivo = Conversoes.bytesFromBase64String(nodo
				.getNodeValue());
		return true;
	}

	private boolean carregarExercicios(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaOpcional(doc, "exercicio_pgd");
		// The optional exercicio_pgd is checked first; if it fails, exercicio_arquivo is not read.
		if (nodo != null) {
			NamedNodeMap atributos = nodo.getAttributes();
			nodo = atributos.getNamedItem("valor");
			if (!conferirCampoNumerico(nodo.getNodeValue(), 4)) {
				return false;
			}
			this._exercicioPA = nodo.getNodeValue();
		}
		nodo = obterTagUnicaObrigatoria(doc, "exercicio_arquivo");
		NamedNodeMap atributos = nodo.getAttributes();
		nodo = atributos.getNamedItem("valor");
		if (!conferirCampoNumerico(nodo.getNodeValue(), 4)) {
			return false;
		}
		this._exercicioArquivo = nodo.getNodeValue();
		return true;
	}

	private boolean carregarCritUpload(Document doc) {
		Node noPend = obterTagUnicaOpcional(doc, "pend_upload");
		// Tag opcional
		if (noPend != null) {
			NamedNodeMap atributos = noPend.getAttributes();
			Node nodo = atributos.getNamedItem("valor");
			// The text is stored as is, with no check.
			this._pendenciaUpload = nodo.getNodeValue();
		}
		return true;
	}

	private boolean carregarUF(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "uf");
		NamedNodeMap atributos = nodo.getAttributes();
		nodo = atributos.getNamedItem("valor");

		// Exactly two characters of any kind: "DF" passes, "D" or "DFX" fail.
		if (nodo.getNodeValue().length() != 2) {
			return false;
		}
		this._uf = nodo.getNodeValue();
		return true;
	}

	private boolean carregarVersaoPA(Document doc) throws ExcecaoEnvelope {
		Node nodo = obterTagUnicaObrigatoria(doc, "versao_pgd");
		NamedNodeMap atributos = nodo.getAttributes();
		nodo = atributos.getNamedItem("valor");
		// At most three digits, so 0 to 999.
		if (!conferirCampoNumerico(nodo.getNodeValue(), 3)) {
			return false;
		}
		this._versaoPA = new Integer(nodo.getNodeValue());
		return true;
	}

	private boolean carregarCompetencia(Document doc) throws ExcecaoEnvelope {
		// Lê compentencia quando tag competencia é única e obrigatória
		Node nodo = obterTagUnicaObrigatoria(doc, "competencia");
		NamedNodeMap atributos = nodo.getAttributes();
		nodo = atributos.getNamedItem("periodo");
		// periodo allows two digits and ano four; periodo is stored before ano is checked, so a
		// bad ano leaves the new periodo in place.
		if (!conferirCampoNumerico(nodo.getNodeValue(), 2)) {
			return false;
		}
		this._periodoCompetencia = new Integer(nodo.getNodeValue());
		nodo = atributos.getNamedItem("ano");
		if (!conferirCampoNumerico(nodo.getNodeValue(), 4)) {
			return false;
		}
		this._anoCompetencia = new Integer(nodo.getNodeValue());
		return true;
	}

	private boolean carregarIdSistema(Document doc) throws ExcecaoEnvelope {
		Node nodo;
		NamedNodeMap atributos;
		nodo = obterTagUnicaObrigatoria(doc, "sistema");
		atributos = nodo.getAttributes();
		nodo = atributos.getNamedItem("valor");
		// Only an empty value is rejected; whitespace alone counts as content.
		if (nodo.getNodeValue().length() == 0) {
			return false;
		}
		this._identificadorSistema = nodo.getNodeValue();
		return true;
	}

	private boolean carregarVersaoEnvelope(Document doc) {
		// The structural check required a versao attribute on the root, so getNamedItem does not
		// return null here.
		this._versaoEnvelope = doc.getDocumentElement().getAttributes()
				.getNamedItem("versao").getNodeValue();

		if (!_versaoEnvelope.equalsIgnoreCase("1")) {
			return false;
		}

		return true;
	}

	/**
	 * Same lookup as obterTagUnicaOpcional, but absence becomes ExcecaoEnvelope.
	 */
	private Node obterTagUnicaObrigatoria(Document doc, String nomeTag)
			throws ExcecaoEnvelope {
		Node encontrado = obterTagUnicaOpcional(doc, nomeTag);
		if (encontrado == null) {
			throw new ExcecaoEnvelope("O envelope do arquivo está incompleto.");
		}
		return encontrado;
	}

	/**
	 * Searches only direct element children of the root with an exact-case name; uniqueness is not
	 * checked, and the last match is returned.
	 */
	private Node obterTagUnicaOpcional(Document doc, String nomeTag) {
		NodeList list = doc.getDocumentElement().getChildNodes();
		Node encontrado = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE
					&& item.getNodeName().equals(nomeTag)) {
				encontrado = item;
			}
		}
		return encontrado;
	}

	/**
	 * Returns direct element children with an exact-case name in document order, or an empty list
	 * when there are none.
	 */
	private List obterFilhos(Node no, String nomeTag) {
		ArrayList saida = new ArrayList();
		NodeList list = no.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE
					&& item.getNodeName().equals(nomeTag)) {
				saida.add(item);
			}
		}
		return saida;

	}
}
