package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MObjectReader {

	/**
	 * Create a MAtomSetPoint according to the attributes and manage the pointsToConnect
	 * 
	 * @param connectionList List of working points
	 * @param createPoint true: the new point is added to followingPoints
	 * @param followingPoints List of points we connect to the new point
	 * @param ids the IDs to which we intend to connect the point
	 * @param weightsArray the coefficients of the points to compute the position vector
	 * @throws MolFormatException
	 */
	static List addAtomSetPoint(List connectionList, boolean createPoint, List followingPoints, String ids, double[] weightsArray) throws MolFormatException {
		// The new point always goes into connectionList; createPoint only decides whether
		// followingPoints also receives it.
		MPoint point = new MAtomSetPoint();
		((MAtomSetPoint) point).setWeights(weightsArray);
		if (createPoint == true) {
			followingPoints.add(point);
		}
		// A null list is replaced by a new one, so callers must keep the returned list.
		if (connectionList == null) {
			connectionList = new ArrayList();
		}
		// Entries are appended in pairs, so the list alternates point then its ids string.
		connectionList.add(point);
		connectionList.add(ids);
		return connectionList;
	}

	/**
	 * @param connectionList flow path collection
	 * @param createPoint is the point added to flow path
	 */
	static List addFlowBasePoint(List connectionList, boolean createPoint, List destinationCollection, String undoCoordinates) {
		MEFlowBasePoint point = new MEFlowBasePoint();
		if (connectionList == null) {
			connectionList = new ArrayList();
		}
		// Same pairing as for atom set points: point first, then its undo coordinates string.
		connectionList.add(point);
		connectionList.add(undoCoordinates);
		if (createPoint == true) {
			destinationCollection.add(point);
		}
		return connectionList;
	}

	/**
	 * @param createPoint true: a new MMidPoint is created and added to the pointList
	 * @param pointList List of the working MPoints
	 */
	static void addMidPoint(boolean createPoint, List pointList, String segmentStartIdx, String relativeCoord) {
		// A missing or non-numeric index silently falls back to 0.
		int pos = 0;
		if (segmentStartIdx != null) {
			try {
				pos = Integer.parseInt(segmentStartIdx);
			}
			catch (NumberFormatException e) {
			}
		}
		if (createPoint == true) {
			MMidPoint p = new MTempMidPoint(relativeCoord, pos);
			pointList.add(p);
		}
	}

	/**
	 * @param createPoint true: a new MRectanglePoint is created and added to the pointList
	 * @param pointList List of the working MPoints
	 */
	static void addRectanglePoint(boolean createPoint, List pointList, String rectPoint, String relativeCoord) {
		// A null or non-numeric rectPoint leaves -1, since parseInt throws NumberFormatException
		// for both.
		int rPoint = -1;
		try {
			rPoint = Integer.parseInt(rectPoint);
		}
		catch (NumberFormatException e) {
		}
		if (createPoint == true) {
			MRectanglePoint p = new MTempRectanglePoint(relativeCoord, rPoint);
			pointList.add(p);
		}
	}

	/**
	 * @param createPoint true: a point is created and added to the pointList
	 * @param pointList the working list for MPoints
	 */
	static void addPoint(boolean createPoint, List pointList, String x, String y, String z) throws MolFormatException {
		// Null coordinates default to 0.0. Parsing runs even when createPoint is false, so a
		// malformed number always fails as MolFormatException.
		double x0 = 0.0;
		double y0 = 0.0;
		double z0 = 0.0;
		try {
			if (x != null) {
				x0 = Double.valueOf(x).doubleValue();
			}
			if (y != null) {
				y0 = Double.valueOf(y).doubleValue();
			}
			if (z != null) {
				z0 = Double.valueOf(z).doubleValue();
			}
		}
		catch (NumberFormatException e) {
			throw new MolFormatException(e.getMessage());
		}
		if (createPoint == true) {
			pointList.add(new MPoint(x0, y0, z0));
		}
	}

	/**
	 * @param attributes attributes to apply to the object
	 * @param object the object to apply the attributes to
	 * @param id2MObjectMap MObject references for ids (needed to set binding anchors)
	 * @param mPoints <code>MPoint</code>s to apply to the object
	 */
	static void applyAttributes(Map attributes, MObject object, Map id2MObjectMap, MPoint[] mPoints) throws MolFormatException {
		Iterator iter = attributes.keySet().iterator();
		try {
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = (String) attributes.get(key);
				// The id is matched ignoring case and only registered in the map, never set as an
				// attribute.
				if (key.equalsIgnoreCase("id")) {
					if (id2MObjectMap != null) {
						id2MObjectMap.put(value, object);
					}
					continue;
				}
				else if (key.equals("color")) {
					// A color value is stored under the lineColor attribute name.
					key = "lineColor";
				}
				object.setAttribute(key, value);
			}
		}
		catch (IllegalArgumentException ex) {
			throw new MolFormatException(ex.getMessage());
		}

		// mPoints is used only for MPolyline objects and ignored for all others.
		if (object instanceof MPolyline) {
			// keep the auto-resize setting of a name text box unchanged by setting the points
			boolean autoResizeNodeNameText = false;
			if (object instanceof MNameTextBox) {
				autoResizeNodeNameText = ((MNameTextBox) object).isAutoResize();
			}
			((MPolyline) object).setPoints(mPoints);
			if (object instanceof MNameTextBox) {
				((MNameTextBox) object).setAutoResize(autoResizeNodeNameText);
			}
		}
	}

	/**
	 * Simply converts a list to a MPoint[]
	 * 
	 * @param l MPoint list
	 * @return MPoint[]
	 */
	static MPoint[] toPointArray(List l) {
		// An empty list gives an empty array; a non-MPoint element makes toArray throw
		// ArrayStoreException.
		MPoint[] points = new MPoint[l.size()];
		l.toArray(points);
		return points;
	}

}
