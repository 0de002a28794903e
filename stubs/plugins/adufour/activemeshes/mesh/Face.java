// Stand-in for the Active Meshes plug-in's triangle face, which no registry serves: the indices
// of its three corners in Mesh.vertices.
package plugins.adufour.activemeshes.mesh;

public class Face {

	public Integer v1;
	public Integer v2;
	public Integer v3;

	public Face(int v1, int v2, int v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}
}
