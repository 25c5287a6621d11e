package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;

/**
 * Define the Tuple-Space Platform factory
 */
public class TSSystemFactory extends SystemFactory {

    /**
     * Default Constructor
     * 
     * @param platformName
     *            : platform name
     * @param platformApi
     *            : platform API class
     * @param outgoingConnectionManagerApi
     *            : Outgoing Connection Manager API class
     * @param incomingConnectionManagerApi
     *            : Incoming Connection Manager API class
     * @param connectionManagerApi
     *            : Connection Manager API class
     * @param inputOutputBuilderClass
     *            : I/O information builder
     * @param primitiveInterpreter
     *            : Primitive interpreter
     * @param primitiveFactory
     *            : Primitive factory
     * @param esbCommunicationManager
     *            : ESB communication manager class
     * @param coupling
     *            : Coupling
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public TSSystemFactory(String platformName, Class<?> platformApi,
	    Class<?> outgoingConnectionManagerApi,
	    Class<?> incomingConnectionManagerApi,
	    Class<?> connectionManagerApi,
	    Class<?> inputOutputBuilderClass,
	    Class<?> primitiveInterpreter,
	    Class<?> primitiveFactory,
	    Class<?> esbCommunicationManager,
	    TCoupling coupling) {
	// Casting each Class<?> to raw Class lets the wildcard arguments satisfy the superclass
	// constructor's parameter types. This is why unchecked and rawtypes warnings are suppressed.
	super(platformName, (Class) platformApi, (Class) outgoingConnectionManagerApi,
		(Class) incomingConnectionManagerApi, (Class) connectionManagerApi,
		(Class) inputOutputBuilderClass, (Class) primitiveInterpreter, (Class) primitiveFactory,
		(Class) esbCommunicationManager, coupling);
    }

    /**
     * Narrows the return type so callers get a TSPlatform directly. If the superclass setup
     * returns a platform of another type, the cast throws ClassCastException.
     */
    @Override
    public TSPlatform setup(String parentLogger) throws ChoreosInternalException {
	return (TSPlatform) super.setup(parentLogger);
    }
}
