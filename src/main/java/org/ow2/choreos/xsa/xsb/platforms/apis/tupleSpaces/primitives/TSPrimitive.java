package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

/**
 * Interface générique de tous les primitives de la classe TSPrimitive.
 */
public interface TSPrimitive {

}
