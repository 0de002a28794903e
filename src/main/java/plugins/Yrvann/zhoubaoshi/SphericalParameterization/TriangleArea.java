package plugins.Yrvann.zhoubaoshi.SphericalParameterization;

import javax.vecmath.Vector3d;

/**
 * Unsigned area of a triangle, kept in a field so that the caller can sign and scale it.
 */
public class TriangleArea {

	public double area;

	public TriangleArea() {
		this.area = 0.0;
	}

	/**
	 * Stores half the length of AB × AC.
	 */
	public void getArea(Vector3d A, Vector3d B, Vector3d C) {
		Vector3d AB = new Vector3d();
		Vector3d AC = new Vector3d();
		Vector3d n = new Vector3d();
		AB.sub(B, A);
		AC.sub(C, A);
		n.cross(AB, AC);
		// For A = (0,0,0), B = (2,0,0), C = (0,3,0): |AB × AC| = 6, so the area is 3. Collinear
		// corners give 0.
		this.area = n.length() / 2.0;
	}
}
