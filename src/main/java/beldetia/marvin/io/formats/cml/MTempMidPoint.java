/*
 * Placeholder midpoint that holds a name and a start index, created by addMidPoint with the
 * relative coordinate string as name.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MMidPoint;

class MTempMidPoint extends MMidPoint {
	private static final long serialVersionUID = 1L;
	String name;

	public MTempMidPoint(String name, int startIdx) {
		super(null, startIdx, 0, 0, 0);
		this.name = name;
	}

	@Override
	public Object clone() {
		// A copy is rebuilt from the name and current polyline position only.
		return new MTempMidPoint(name, this.getPositionInPolyline());
	}
}
