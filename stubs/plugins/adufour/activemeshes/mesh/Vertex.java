// Stand-in for the Active Meshes plug-in's mesh vertex, which no registry serves: a position.
package plugins.adufour.activemeshes.mesh;

import javax.vecmath.Point3d;

public class Vertex {

	public Point3d position;

	public Vertex(Point3d position) {
		this.position = position;
	}
}
