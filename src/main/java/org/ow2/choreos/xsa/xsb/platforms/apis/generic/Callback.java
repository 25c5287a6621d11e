package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ESBException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;

/**
 * Handed in by the bus side: receives the data of each notification of an asynchronous get.
 */
public interface Callback {
	void execute(TData data) throws ESBException;
}
