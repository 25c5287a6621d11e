package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * The bus side failed to take what the platform handed it.
 */
public class ESBException extends ChoreosException {
}
