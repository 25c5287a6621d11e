package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DataException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSConnectionThread;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/**
 * Represents a primitive where the operator needs the result for sending a message synchronously, but also
 * expects some more answers that could arrive in the future and wants a notification for each new answer.
 * 
 *
 * @param <IO> the type of the input and/or output for the primitive
 * @param <D> the type of the corresponding definitions
 * @param <D1> the type of the tuple space definitions
 * @param <D2> the type of the scope definitions
 * @param <D3> the type of the template definitions
 * @param <T> the type of the interaction associated to the primitive
 */
public abstract class TSSynchronousGetAllPrimitive<IO, 
	D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, 
		D3 extends TSubscopeID, T extends SynchronousInteraction<ArrayList<IO>>> 
	extends TSSynchronousGetPrimitive<ArrayList<IO>, D, D1, D2, D3, T> implements TSPrimitive {
    
	/** Static join point describing the toDOM call, handed to the logging advice */
	private static JoinPoint.StaticPart toDOMCall;

	static {
		Factory factory = new Factory("TSSynchronousGetAllPrimitive.java", TSSynchronousGetAllPrimitive.class);
		toDOMCall = factory.makeSJP("method-call",
				factory.makeMethodSig("401", "toDOM",
				"org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder",
				"java.lang.Object:org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument:org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition:[Ljava.lang.Object;",
				"arg0:arg1:arg2:arg3", "org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DataException",
				"org.dom4j.dom.DOMElement"), 83);
	}

	/**
	 * Converts every element of the output list into its own DOM element, keeping list order. An
	 * empty list yields a response with zero data elements. Unlike the single-result version, the
	 * inherited tuple field is never set here.
	 */
	@Override
	protected TGAPrimitive prepareOutputMessage(T exchange) 
			throws DataException, TransformerException {
        
		try {
			DOMInputOutputBuilder inputOutputBuilder = DOMInputOutputBuilder.getInstance(idPlatform);
			
			ArrayList<IO> listOutput = exchange.getOutput();
			DOMElement[] domElements = new DOMElement[listOutput.size()];
			for(int i=0; i<listOutput.size(); ++i) {
				IO output = listOutput.get(i);
				TArgument type = exchange.getOutputType();
				Object[] toDOMArguments = getToDOMArguments(exchange);
				// The logging advice and its join point are built only when the aspect's guard
				// accepts these arguments.
				if (Logging.hasOutput(output, type, definition)) {
					Logging.aspectOf().logConversion(
							output, type, definition, Factory.makeJP(toDOMCall, this, inputOutputBuilder,
									new Object[]{output, type, definition, toDOMArguments}));
				}
				domElements[i] = inputOutputBuilder.toDOM(output, type, definition, toDOMArguments);
			}
			
		    TGetSyncResponse getResponse = SystemFactory.gaMessageFactory.factory.createTGetSyncResponse();
		    // Uses the same very weak coupling as the single-result response, so the two differ
		    // only in how many data elements they carry.
		    getResponse.setCoupling(TCoupling.VERY_WEAK);
		    getResponse.setData(SystemFactory.gaMessageFactory.buildTData(domElements));
		    getResponse.setHandle(handle);
		    
		    return getResponse;
		} catch (ChoreosException e) {
			Logging.aspectOf()
					.logFailure(this, e);
			throw e;
		}
		
    }
	
	/**
	 * The exchange is reset before any resources are created. Scope resources come first, then the
	 * exchange on the thread. If creating the exchange fails, the scope resources under the same
	 * id are closed so they are not left open.
	 */
	@Override
	public void setUp() throws ConnectionException, ChoreosInternalException {
		try {
			// prepare exchange object
			invocation.reset();
			
			// Get thread
			thread = getThread();
			String resourcesId = generateResourceId();
	
			/* Prepare for receiving messages from GA from the scope*/
			createScopeResources(resourcesId);
			/* Prepare for receiving messages from TS on the thread */
			try {
				((TSConnectionThread) thread).createExchangeAll(resourcesId, invocation);
			} catch(Exception e) {
				// release resources in case of exception
				try {
					Logging.aspectOf()
							.logScopeResourcesClosing(resourcesId, thread);
					thread.closeScopeRessources(resourcesId);
				} catch(Exception ex) {
					// A failure while closing is only printed, so the exception from creating the
					// exchange is the one that propagates.
					ex.printStackTrace();
				}
				// Any failure from creating the exchange reaches the caller as a
				// ChoreosInternalException carrying the original message and cause.
				throw new ChoreosInternalException(e.getMessage(), e);
			}		
		} catch (ChoreosException e) {
			// ChoreosExceptions reaching this point are handed to the logging aspect and then
			// rethrown unchanged.
			Logging.aspectOf()
					.logFailure(this, e);
			throw e;
		}
	}

}
