/*
 * Subclasses the Apache single-connection manager so that it builds an
 * NtclClientConnectionOperator in place of the default operator. The constructor only forwards the
 * parameters and the scheme registry to the parent.
 */
package pcloud.net.httpcomp.conn;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * 
 * NTCL Single Client Connection Manager.
 *
 */
public class NtclSingleClientConnManager extends SingleClientConnManager{

	public NtclSingleClientConnManager(HttpParams params, SchemeRegistry schreg) {
		super(params, schreg);
	}
	
	/**
	 * Instantiate NTCL Connection Operator.
	 */
	@Override
	protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
		// The parent constructor calls this hook, so the operator gets the same registry that was
		// given to the constructor.
		return new NtclClientConnectionOperator(schreg);
	}

}
