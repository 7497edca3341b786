/*
 * Placeholder rectangle point that holds a name and an index; addRectanglePoint passes the
 * relative coordinate string and the parsed index, or -1 if parsing fails.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MRectanglePoint;

class MTempRectanglePoint extends MRectanglePoint {
	private static final long serialVersionUID = 1L;
	String name;

	public MTempRectanglePoint(String name, int startIdx) {
		super(null, startIdx, 0, 0, 0);
		this.name = name;
	}

	@Override
	public Object clone() {
		return new MTempRectanglePoint(name, this.getPositionInRect());
	}
}
