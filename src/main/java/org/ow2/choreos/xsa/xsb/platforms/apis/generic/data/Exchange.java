package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;

/**
 * One interaction with the middleware: what goes in, what comes out, and their tuple types.
 * Exchanges are pooled, so reset() clears them between uses.
 */
public class Exchange<IO> {
	protected String handle;
	protected int idPlatform;
	protected IO input;
	protected IO output;
	protected TArgument inputType;
	protected TArgument outputType;

	public Exchange(String handle, int idPlatform) {
		this.handle = handle;
		this.idPlatform = idPlatform;
	}

	public void reset() {
		input = null;
		output = null;
		inputType = null;
		outputType = null;
	}

	public IO getInput() {
		return input;
	}

	public void setInput(IO input) {
		this.input = input;
	}

	public IO getOutput() {
		return output;
	}

	public void setOutput(IO output) {
		this.output = output;
	}

	public TArgument getInputType() {
		return inputType;
	}

	public void setInputType(TArgument inputType) {
		this.inputType = inputType;
	}

	public TArgument getOutputType() {
		return outputType;
	}

	public void setOutputType(TArgument outputType) {
		this.outputType = outputType;
	}
}
