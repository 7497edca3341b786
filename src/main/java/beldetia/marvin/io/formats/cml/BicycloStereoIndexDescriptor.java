/*
 * Plain holder for an index, a label and left and right neighbor arrays.
 */
package beldetia.marvin.io.formats.cml;

public class BicycloStereoIndexDescriptor {

	int index;
	String label;
	String[] leftNeighbors;
	String[] rightNeighbors;
}
