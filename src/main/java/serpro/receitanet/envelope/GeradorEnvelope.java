/*
 * Builds a Receitanet XML envelope and can append it to a file. Setters store escaped or checked
 * values in fields. gerarEnvelope checks the required ones, writes one element per field, hashes
 * that text with MD5 and inserts the hash as the root id. anexarEnvelope appends the result to an
 * existing file. Required ints start at a sentinel and required strings at null, so all required
 * setters must run before generation; optional elements are left out while unset.
 */
package serpro.receitanet.envelope;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import serpro.receitanet.util.Conversoes;
import serpro.receitanet.util.Misc;

public class GeradorEnvelope {

	/**
	 * Sentinel marking required int fields as unset; setCodigoTipoArquivo(-9999999) or setNI(ni,
	 * -9999999) would still count as not informed.
	 */
	private static final int DADO_NAO_INFORMADO = -9999999;

	private boolean _versaoDesenvolvimento;
	private boolean _certificavel;
	private int _tipoRetificadora;
	private String _sistema;
	private int _formulario = DADO_NAO_INFORMADO;
	private String _exercicioPGD;
	private String _exercicioArquivo;
	private long _controleRFB;
	/**
	 * Whether the control number was given is tracked by this flag, not by a sentinel; it becomes
	 * true only after setControleRFB accepts a value.
	 */
	private boolean _fControleRFB = false;
	private String _criticaPendenciaUpload;
	private int _versaoPGD = DADO_NAO_INFORMADO;
	private String _uf;
	private String _hashArquivo;
	private int _anoComp = 0;
	private int _periodoComp = 0;
	private String _nome;
	private String _label;
	private String _ni;
	private int _tipoNI = DADO_NAO_INFORMADO;
	private byte[] _area;
	private long _tamanhoAssinado;
	private String _comentarioAssinatura;

	private List _assinaturas = new ArrayList();
	private Map _extras = new HashMap();

	/**
	 * Must stay in step with the versao="1" written literally on the root element in
	 * gerarEnvelope.
	 */
	public int getVersaoEnvelope() {
		return 1;
	}

	public byte[] gerarEnvelope() throws ExcecaoEnvelope {
		// Missing data is a caller error, so it is reported unchecked, naming only the first
		// missing item in foramDadosObrigatoriosInformados' order; ExcecaoEnvelope is kept for the
		// MD5 failure.
		if (!foramDadosObrigatoriosInformados().equals("Ok")) {
			throw new IllegalStateException(new StringBuffer(
			        "Um ou mais dados obrigatórios não foram informados (").append(
			        foramDadosObrigatoriosInformados()).append(").").append(
			        "Verifique se todos os métodos obrigatórios foram chamados e se os argumentos ").append(
			        "deles foram corretamente preenchidos.").toString());
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<receitanet versao=\"1\">\n");
		if (_versaoDesenvolvimento) {
			sb.append("<desenvolvimento/>\n");
		}
		if (_certificavel) {
			sb.append("<certificavel/>\n");
		}
		// Retificadora, competência and the signed byte count have no required check, so when
		// unset they are written as 0.
		sb.append("<retificadora valor=\"").append(_tipoRetificadora).append(
		        "\"/>\n");
		sb.append("<sistema valor=\"").append(_sistema).append("\"/>\n");
		sb.append("<formulario valor=\"").append(_formulario).append("\"/>\n");
		if (_exercicioPGD != null) {
			sb.append("<exercicio_pgd valor=\"").append(_exercicioPGD).append(
			        "\"/>\n");
		}
		if (_exercicioArquivo != null) {
			sb.append("<exercicio_arquivo valor=\"").append(_exercicioArquivo)
			        .append("\"/>\n");
		}
		sb.append("<versao_pgd valor=\"").append(_versaoPGD).append("\"/>\n");
		if (_criticaPendenciaUpload != null) {
			sb.append("<pend_upload valor=\"").append(_criticaPendenciaUpload)
			        .append("\"/>\n");
		}
		sb.append("<uf valor=\"").append(_uf).append("\"/>\n");
		sb.append("<id valor=\"").append(_hashArquivo).append("\"/>\n");
		sb.append("<controle_rfb valor=\"").append(_controleRFB).append("\"/>\n");
		sb.append("<competencia periodo=\"").append(_periodoComp).append(
		        "\" ano=\"").append(_anoComp).append("\"/>\n");
		sb.append("<nome valor=\"").append(_nome).append("\"");
		if (_label != null) {
			sb.append(" label=\"").append(_label).append("\"");
		}
		sb.append("/>\n");
		sb.append("<ni tipo=\"").append(_tipoNI).append("\" valor=\"").append(
		        _ni).append("\"/>\n");
		sb.append("<area_reservada>").append(
		        Conversoes.base64StringFromBytes(_area)).append(
		        "</area_reservada>\n");
		// Each signature gets its own pkcs7 element, preceded by the same XML comment when one is
		// set, while num_bytes_assinados is written once for all.
		if (_assinaturas.size() > 0) {
			sb.append("<assinaturas num_bytes_assinados=\"").append(
			        _tamanhoAssinado).append("\">\n");
			for (Iterator i = _assinaturas.iterator(); i.hasNext();) {
				if (_comentarioAssinatura != null) {
					sb.append("<!--");
					sb.append(_comentarioAssinatura);
					sb.append("-->");
				}
				sb.append("<pkcs7>");
				sb.append(Conversoes.base64StringFromBytes((byte[]) i.next()));
				sb.append("</pkcs7>\n");
			}
			sb.append("</assinaturas>\n");
		}
		// Extras come out in HashMap order, not insertion order, and each escaped key becomes part
		// of an element name after ext_.
		if ( _extras.size() > 0 ) {
		    for ( Iterator i = _extras.entrySet().iterator(); i.hasNext(); ) {
		        Map.Entry e = (Map.Entry) i.next();
		        String chave = (String) e.getKey();
		        String valor = (String) e.getValue();
		        sb.append("<ext_").append(chave).append(" valor=\"").append(valor).append("\"/>\n");
		    }
		}
		sb.append("</receitanet>");

		try {
			byte[] envelopeXML = Conversoes.bytesFromString(sb.toString());
			// The MD5 is taken over the text before the id is inserted, so the id never covers
			// itself.
			byte[] md5 = Misc.calcularHash("MD5", envelopeXML);
			String hashEnvelope = Conversoes.base64StringFromBytes(md5);
			// 12 = length of "<receitanet ", so the id goes in as the first attribute
			sb.insert(12, new StringBuffer("id=\"").append(hashEnvelope)
			        .append("\" ").toString());
			envelopeXML = Conversoes.bytesFromString(sb.toString());
			return envelopeXML;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ExcecaoEnvelope("Algoritmo MD5 não disponível.");
		}
	}

	public void anexarEnvelope(File arquivo) throws FileNotFoundException,
	        IOException, ExcecaoEnvelope {
		// A null path or one that is not a regular file gives IllegalArgumentException, and a
		// missing path gives FileNotFoundException.
		if (arquivo == null) {
			throw new IllegalArgumentException(
			        "A indicação de um arquivo é obrigatória para a anexação de um envelope Receitanet.");
		}
		if (!arquivo.exists()) {
			throw new FileNotFoundException(new StringBuffer("O arquivo ")
			        .append(arquivo.getAbsolutePath()).append(
			                " não foi encontrado.").toString());
		}
		if (!arquivo.isFile()) {
			throw new IllegalArgumentException(new StringBuffer("O caminho ")
			        .append(arquivo.getAbsolutePath()).append(
			                " não indica um arquivo.").toString());
		}

		// The previous envelope is read before the file is opened for append, and is written back
		// if generating the new one throws ExcecaoEnvelope or a RuntimeException.
		final byte[] envelope = Envelope.removerEnvelope(arquivo);
		final boolean append = true;
		// Append mode keeps the file's current bytes and adds the new envelope at the end.
		BufferedOutputStream out =
		new BufferedOutputStream(new FileOutputStream(arquivo, append));
		try {
			out.write(gerarEnvelope());
		} catch (ExcecaoEnvelope e) {
			// restore the previous envelope if the new one cannot be generated
			out.write(envelope);
		} catch (RuntimeException e) {
			// restore the previous envelope, then pass the failure on
			if (envelope != null) {
				out.write(envelope);
			}
			// An IllegalStateException from gerarEnvelope for missing data lands here, so the
			// caller still sees it after the old envelope is written back.
			throw e;
		} finally {
			// Closing flushes the buffer, so buffered bytes reach the file on every path,
			// including the rethrow.
			out.close();
		}
	}

	public void setComentarioAssinatura(String comentario) {
		_comentarioAssinatura = comentario;
	}

	public void setDesenvolvimento(boolean versaoDesenvolvimento) {
		_versaoDesenvolvimento = versaoDesenvolvimento;
	}

	public void setCertificavel(boolean certificavel) {
		_certificavel = certificavel;
	}

	public void setRetificadora(int tipoRetificadora) {
		_tipoRetificadora = tipoRetificadora;
	}

	public void setSistema(String sistema) {
		// Free-text setters go through tratarString so their values can sit inside double-quoted
		// attributes; setExercicioPGD and setExercicioArquivo store their text unchanged.
		_sistema = tratarString(sistema);
	}

	public void setCodigoTipoArquivo(int codigo) {
		_formulario = codigo;
	}

	public void setExercicioPGD(String exercicio) {
		_exercicioPGD = exercicio;
	}

	public void setExercicioArquivo(String exercicio) {
		_exercicioArquivo = exercicio;
	}

	public void setPendenciaUpload(String critica) {
		_criticaPendenciaUpload = tratarString(critica);
	}

	public void setVersaoPGD(int versao) {
		// Rejecting negatives also keeps the DADO_NAO_INFORMADO sentinel from being set here.
		if (versao < 0) {
			throw new IllegalArgumentException();
		}
		_versaoPGD = versao;
	}

	public void setUF(String uf) {
		_uf = tratarString(uf);
	}

	public void setHashArquivo(byte[] md5) {
		// The array is copied before the length check. A null array throws
		// NullPointerException.
		md5 = md5.clone();
		// 16 bytes is the MD5 digest size, so, for example, a 20-byte SHA-1 digest is rejected.
		if (md5.length != 16) {
			throw new IllegalArgumentException();
		}
		_hashArquivo = Conversoes.base64StringFromBytes(md5);
	}

	public void setCompetencia(int ano, int periodo) {
		_anoComp = ano;
		_periodoComp = periodo;
	}

	public void setControleRFB(long controle) {
		// A rejected value throws before any field changes, so an earlier accepted value and the
		// flag stay as they were.
		if (!Misc.eValidoControleRFB(controle)) {
			throw new IllegalArgumentException("Valor de controleRFB inválido.");
		}

		_controleRFB = controle;
		_fControleRFB = true;
	}

	public void setNome(String nome, String label) {
		_nome = tratarString(nome);
		// A null label stays null, and gerarEnvelope then leaves out the label attribute.
		_label = tratarString(label);
	}

	public void setNome(String nome) {
		setNome(nome, null);
	}

	public void setNI(String ni, int tipo) {
		_ni = tratarString(ni);
		_tipoNI = tipo;
	}

	public void setNI(String ni, String tipo) {
		// Matching ignores case, so "cnpj" maps to Envelope.TIPO_CNPJ; a null tipo throws
		// NullPointerException and any other text throws IllegalArgumentException.
		if (tipo.equalsIgnoreCase("CPF")) {
			setNI(ni, Envelope.TIPO_CPF);
		} else if (tipo.equalsIgnoreCase("CNPJ")) {
			setNI(ni, Envelope.TIPO_CNPJ);
		} else if (tipo.equalsIgnoreCase("NIRF")) {
			setNI(ni, Envelope.TIPO_NIRF);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void setAreaReservada(byte[] area) {
		// A copy is kept so later changes to the caller's array do not alter the envelope. A
		// null array throws NullPointerException, leaving the area unset.
		_area = area.clone();
	}

	public void addAssinatura(byte[] assinatura) {
		// Each signature is copied when added and written in the order added; a null array throws
		// NullPointerException.
		_assinaturas.add(assinatura.clone());
	}

	public void setTamanhoAssinado(long tamanho) {
		if (tamanho < 0) {
			throw new IllegalArgumentException();
		}
		_tamanhoAssinado = tamanho;
	}
	
	public void addExtra(String chave, String valor) {
	    // A repeated key replaces the earlier value.
	    _extras.put(tratarString(chave), tratarString(valor));
	}

	private static String tratarString(String s) {
		if (s == null) {
			return null;
		}
		// & must be replaced first: if done last, the &lt; made from "a<b" would become
		// a&amp;lt;b. The > character is left as is, which XML allows.
		s = s.replaceAll("&", "&amp;");
		s = s.replaceAll("<", "&lt;");
		s = s.replaceAll("\"", "&quot;");
		return s;
	}

	private String foramDadosObrigatoriosInformados() {
		// The first unset item in this order is returned as text for the error message, and "Ok"
		// means every required value is set.
		if (_sistema == null) {
			return "identificador de sistema";
		}
		if (_formulario == DADO_NAO_INFORMADO) {
			return "código receitanet";
		}
		if (_versaoPGD == DADO_NAO_INFORMADO) {
			return "versão do PGD";
		}
		if (_uf == null) {
			return "UF";
		}
		if (_hashArquivo == null) {
			return "hash do arquivo";
		}
		if (_nome == null) {
			return "nome";
		}
		if (_ni == null) {
			return "NI";
		}
		if (_tipoNI == DADO_NAO_INFORMADO) {
			return "tipo do NI";
		}
		if (_area == null) {
			return "área reservada";
		}
		if (_fControleRFB == false) {
			return "controle RFB";
		}
		return "Ok";
	}
}
