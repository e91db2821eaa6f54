package cat.gencat.justicia.jms;

/**
 * Stand-in for the maker's JMS library: the parameters of a sending
 */
public class JMSParameters {

	private int reintents = 1;

	public int getReintents() {
		return this.reintents;
	}

	public void setReintents(int reintents) {
		this.reintents = reintents;
	}
}
