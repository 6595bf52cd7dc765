/*
 * Checked exception for envelope generation failures; each of the four constructors passes its
 * message and cause straight to Exception.
 */
package serpro.receitanet.envelope;

public class ExcecaoEnvelope extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcecaoEnvelope() {
		super();
	}

	public ExcecaoEnvelope(String message) {
		super(message);
	}

	public ExcecaoEnvelope(Throwable cause) {
		super(cause);
	}

	public ExcecaoEnvelope(String message, Throwable cause) {
		super(message, cause);
	}

}
