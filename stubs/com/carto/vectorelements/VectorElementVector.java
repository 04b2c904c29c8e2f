/* Stand-in for the Carto mobile map SDK (not served): a list of vector elements. */
package com.carto.vectorelements;

import java.util.ArrayList;

public class VectorElementVector extends ArrayList<VectorElement> {
}
